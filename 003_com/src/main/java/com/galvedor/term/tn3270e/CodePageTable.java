package com.galvedor.term.tn3270e;

/**
 * Maps code page numbers to packed code page identifiers. Also aliases code page numbers
 * to the code page numbers whose entries they share.
 *
 */
class CodePageTable {

    /**
     * Each entry packs the mapped identifier in the upper 16 bits and the code page number in the lower 16 bits
     */

    private static final int[] packedCodePageMap = new int[] {
         6619173, 6750246, 6750575, 6750708, 17367313, 17629458, 17891603, 18678038,
         18415893, 19202328, 19464473, 20250908, 20513053, 21758242, 25035062, 42598684,
         45678629, 45679092, 45678876, 45678877, 45678865, 45678869, 45678870, 45678872,
         45678889, 45679463, 61473606, 62849894, 63111478, 59507188, 59310117, 73007141,
         73007604, 73662887, 73728880, 73794407, 73859977, 73925478, 73990441, 75367425,
         75498498, 75957099
    };

    // pairs of alias code page number and the code page number it shares an entry with
    private static final int[] codePageAliases = new int[] {
         1140, 37
        ,1141, 273
        ,1142, 277
        ,1143, 278
        ,1144, 280
        ,1145, 284
        ,1146, 285
        ,1147, 297
        ,1148, 500
        ,1149, 871
        ,1153, 870
        ,1154, 1025
        ,1155, 1026
        ,1156, 1112
        ,1157, 1122
        ,1158, 1123
    };

    /**
     * Looks up a code page number, directly or through its alias.
     * @param codePageNumber         code page number (ccsid)
     * @return packed code page identifier, or -1 if not found
     */
    static int lookupCodePage(int codePageNumber) {

        // A direct entry is checked first, so a number present in both tables uses its own entry,
        // not its alias.
        int packedCode = findPackedCode(codePageNumber);
        if (packedCode != -1) {
            return packedCode;
        }

        int n = codePageAliases.length;
        // find the alias and look up the code page number it refers to
        for (int i = 0; i < n; i+=2) {
            // Entries are read in pairs, so the alias array must keep an even length.
            if (codePageAliases[i] == codePageNumber) {
                // Resolves only one alias level; if the target has no entry, this returns -1.
                return findPackedCode(codePageAliases[i + 1]);
            }
        }

        return -1;
    }

    private static int findPackedCode(int codePageNumber) {
        int n = packedCodePageMap.length;
        for (int i = 0; i < n; i++) {
            // First match wins; numbers above 65535 never match because of the mask.
            if ((packedCodePageMap[i] & 0xFFFF) == codePageNumber) {
                // Example: 6619173 is 101 * 65536 + 37, giving 101 for code page 37; results stay
                // within 0..65535, so never -1.
                return (packedCodePageMap[i] >> 16) & 0xffff;
            }
        }

        return -1;
    }
}
