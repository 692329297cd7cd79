package com.galvedor.term.tn3270e;

/**
 * Display of a printer session: 80 columns by 43 rows
 */

class Display3270Model4 extends Display3270 {

    Display3270Model4(AssociatedPrinterSession peerPrinter) {
        super(peerPrinter, 80, 43);
    }

    @Override
    int getColumns() {
        return 80;
    }

    @Override
    int getRows() {
        return 43;
    }
}
