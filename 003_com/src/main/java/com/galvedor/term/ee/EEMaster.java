/*
 * Loads, caches and writes EE master files, which hold a small header, a list of linked screen
 * file names and a set of EELogic entries, and gathers the screens of those linked EEFile objects
 * into one sorted list. getEEMaster and getEEFile hand out instances from static caches keyed by
 * canonical path and reload an entry when the file's modification time changes. A loading
 * constructor reads the header, sorts the file names, loads each linked file through getEEFile,
 * and then sorts the merged screens by name and file name and maps each name to its first screen.
 * catchScreenAsEE turns the current HostSession screen into an EEFile in memory or on disk. The
 * static compress helper chooses between a raw copy and three run-length encoders, and each output
 * begins with a two-byte header.
 */
package com.galvedor.term.ee;

import com.galvedor.codepage.CodepageMapper;
import com.galvedor.term.HostSession;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * An instance comes either from the reading constructor or from the no-argument constructor, whose
 * state is then filled through setEEFileNames, loadCapture, addScreen and the setters before
 * write() saves it.
 */
public class EEMaster {
    /**
     * Key codes run in sequence from 0x100, so each one sits above every single byte value
     * 0x00..0xFF.
     */
    public static final int K_LEFTTAB          = 0x100;
    public static final int K_CLEAR            = 0x101;
    public static final int K_DELETE           = 0x102;
    public static final int K_ENTER            = 0x103;
    public static final int K_EEOF             = 0x104;
    public static final int K_HELP             = 0x105;
    public static final int K_INSERT           = 0x106;
    public static final int K_JUMP             = 0x107;
    public static final int K_LEFT             = 0x108;
    public static final int K_NEWLINE          = 0x109;
    public static final int K_SPACE            = 0x10A;
    public static final int K_PRINT            = 0x10B;
    public static final int K_RESET            = 0x10C;
    public static final int K_RIGHTTAB         = 0x10D;
    public static final int K_UP               = 0x10E;
    public static final int K_DOWN             = 0x10F;

    public static final int K_DBCS             = 0x110;
    public static final int K_CAPSLOCK         = 0x111;
    public static final int K_RIGHT            = 0x112;
    public static final int K_HOME             = 0x113;

    public static final int K_PF1              = 0x114;
    public static final int K_PF2              = 0x115;
    public static final int K_PF3              = 0x116;
    public static final int K_PF4              = 0x117;
    public static final int K_PF5              = 0x118;
    public static final int K_PF6              = 0x119;
    public static final int K_PF7              = 0x11A;
    public static final int K_PF8              = 0x11B;
    public static final int K_PF9              = 0x11C;
    public static final int K_PF10             = 0x11D;
    public static final int K_PF11             = 0x11E;
    public static final int K_PF12             = 0x11F;

    public static final int K_PF13             = 0x120;
    public static final int K_PF14             = 0x121;
    public static final int K_PF15             = 0x122;
    public static final int K_PF16             = 0x123;
    public static final int K_PF17             = 0x124;
    public static final int K_PF18             = 0x125;
    public static final int K_PF19             = 0x126;
    public static final int K_PF20             = 0x127;
    public static final int K_PF21             = 0x128;
    public static final int K_PF22             = 0x129;
    public static final int K_PF23             = 0x12A;
    public static final int K_PF24             = 0x12B;

    public static final int K_PLUSKEY          = 0x12C;
    public static final int K_END              = 0x12D;
    public static final int K_SCRLK            = 0x12E;
    public static final int K_NUMLOCK          = 0x12F;

    public static final int K_PGUP             = 0x130;
    public static final int K_PGDOWN           = 0x131;

    public static final int K_PA1              = 0x132;
    public static final int K_PA2              = 0x133;
    public static final int K_PA3              = 0x134;

    public static final int K_TEST             = 0x135;
    public static final int K_WORDDELETE       = 0x136;

    public static final int K_FIELDEXIT        = 0x137;
    public static final int K_ERASEINPUT       = 0x138;
    public static final int K_SYSTEMREQUEST    = 0x139;
    public static final int K_INSERTTOGGLE     = 0x13A;
    public static final int K_CURSORSELECT     = 0x13B;
    public static final int K_CURSORLEFTFAST   = 0x13C;
    public static final int K_GETCURSOR        = 0x13D;
    public static final int K_LOCATECURSOR     = 0x13E;
    public static final int K_ATTENTION        = 0x13F;

    public static final int K_DEVICECANCEL     = 0x140;
    public static final int K_PRINTPS          = 0x141;
    public static final int K_CURSORUPFAST     = 0x142;
    public static final int K_CURSORDOWNFAST   = 0x143;
    public static final int K_HEXADECIMAL      = 0x144;
    public static final int K_CMDKEY           = 0x145;
    public static final int K_CURSORRIGHTFAST  = 0x146;
    public static final int K_UNDERSCORE       = 0x147;
    public static final int K_RESETREVVIDEO    = 0x148;

    public static final int K_RED              = 0x149;
    public static final int K_PINK             = 0x14A;
    public static final int K_GREEN            = 0x14B;
    public static final int K_YELLOW           = 0x14C;
    public static final int K_BLUE             = 0x14D;
    public static final int K_TURQUOISE        = 0x14E;
    public static final int K_WHITE            = 0x14F;
    public static final int K_RESETHOSTCOLORS  = 0x150;

    public static final int K_GOTOSESS1        = 0x151;
    public static final int K_GOTOSESS2        = 0x152;
    public static final int K_GOTOSESS3        = 0x153;
    public static final int K_GOTOSESS4        = 0x154;
    public static final int K_GOTOSESS5        = 0x155;
    public static final int K_PCPRINT          = 0x156;
    public static final int K_FORWARWORDTAB    = 0x157;
    public static final int K_BACKWARDWORDTAB  = 0x158;
    public static final int K_FIELDMINUS       = 0x159;
    public static final int K_FIELDPLUS        = 0x15A;
    public static final int K_RECORDBACKSPCE   = 0x15B;
    public static final int K_OVERRUNQUEUE     = 0x15C;
    public static final int K_PMALTCURSOR      = 0x15D;
    public static final int K_BACKSPACE        = 0x15E;
    public static final int K_REVERSEVIDEO     = 0x15F;
    public static final int K_DESTRUCTBACKSPACE = 0x160;

    /**
     * FA_3270ISPDHI and FA_3270ISPDNODISP are values inside the two bits of FA_3270ISPDMASK: for
     * example 0x2C & 0x0C gives 0x0C, which equals FA_3270ISPDNODISP, and 0x2C also has the
     * FA_PROT bit 0x20 set.
     */
    public static final int FA_PROT = 0x20;
    public static final int FA_3270NUM = 0x10;
    public static final int FA_3270ISPDMASK = 0x0C;
    public static final int FA_3270ISPDHI = 0x08;
    public static final int FA_3270ISPDNODISP = 0x0C;

    /**
     * The field-type values lie inside FA_5250FTMASK 0x0E, so for example 0x5A & 0x0E gives 0x0A,
     * which is FA_5250FTDIGITS, while the 0x40 and 0x10 bits of the same byte are tested
     * separately.
     */
    public static final int FA_5250NODISP = 0x40;
    public static final int FA_5250HI = 0x10;
    public static final int FA_5250FTMASK = 0x0E;
    public static final int FA_5250FTALPHA = 0x02;
    public static final int FA_5250FTNUMSH = 0x04;
    public static final int FA_5250FTNUM = 0x06;
    public static final int FA_5250FTDIGITS = 0x0A;
    public static final int FA_5250FTSIGNNUM = 0x0E;

    /**
     * The numbering counts from the most significant end, so IBIT0 is 0x80 and IBIT2 is 0x20.
     */
    public static final int IBIT2 = 32;
    public static final int IBIT1 = 64;
    public static final int IBIT0 = 128;

	/**
	 * Keys are canonical path strings, and the garbage collector can drop a WeakHashMap entry once
	 * its key string is no longer strongly referenced; the next lookup then loads the file again.
	 */
	private static final WeakHashMap<String, EEMaster> masterCache = new WeakHashMap<>();
    private static final WeakHashMap<String, EEFile> fileCache = new WeakHashMap<>();

    private String fileName;
    private long lastModified;
    /**
     * Position in the sorted screens list. The loading paths reset an out-of-range value to 0,
     * setInitialScreen stores any value, and getInitialScreen returns null when the value is out
     * of range.
     */
    private int initialScreenIndex;
    int delay;								// In 10th seconds
    /**
     * loadCapture sets this to 1, and write() stores it as a single byte.
     */
    int flags;								// 1=EE is actually a Screen Capture file
    private EELogic[] logic;
    /**
     * The reading constructor keeps these in ascending compareTo order.
     */
    private String[] fileNames;
    /**
     * Runs parallel to fileNames, and stays null when the constructor is called with loadEEFiles
     * false.
     */
    private EEFile[] eeFiles;

    /**
     * After loading, this is sorted by screen name and then by file name; addScreen only appends
     * and keeps no order.
     */
    private ArrayList<EEScreen> screens = new ArrayList<>();
    /**
     * Holds the first screen of each name in the sorted order, so when two files share a screen
     * name, the one from the smaller file name wins.
     */
    private HashMap<String, EEScreen> screensByName = new HashMap<>();

    /**
     * The whole check-and-load runs under the masterCache lock, and the constructor calls
     * getEEFile, which takes the fileCache lock, so in this class the two locks are only ever
     * taken in that order.
     */
    public static EEMaster getEEMaster(String eemFileName) throws IOException {
        eemFileName = new File(eemFileName).getCanonicalPath();
        synchronized (masterCache) {
            // Get from cache
            EEMaster eem = masterCache.get(eemFileName);
            if (eem != null) {
                // Check if cache is up-to-date
                if (new File(eemFileName).lastModified() != eem.lastModified) {
                    eem = null; // Ask to load new file
                }
            }

            // Nope ! We gotta load it...
            if (eem == null) {
                // A failed load throws before put, so nothing broken is ever cached.
                eem = new EEMaster(eemFileName, true);
                masterCache.put(eemFileName, eem);
            }

            return eem;
        }
    }

    /**
     * Works like getEEMaster but for EEFile objects, so EEMaster instances that link the same file
     * share one cached EEFile and the same EEScreen objects.
     */
    public static EEFile getEEFile(String eefFileName) throws IOException {
        eefFileName = new File(eefFileName).getCanonicalPath();
        synchronized (fileCache) {
            // Get from cache
            EEFile eef = fileCache.get(eefFileName);
            if (eef != null) {
                // Check if cache is up-to-date
                if (new File(eefFileName).lastModified() != eef.lastModified) {
                    eef = null; // Ask to load new file
                }
            }

            // Nope ! We gotta load it...
            if (eef == null) {
                eef = new EEFile(eefFileName);
                fileCache.put(eefFileName, eef);
            }

            return eef;
        }
    }

    /**
     * Writes a one-screen EEFile into baos, with "memory" as its file name and the screen marked
     * as initial. A null name throws NullPointerException at length(), and unlike the file variant
     * this one does not run the ASCII round-trip check.
     */
    public static void catchScreenAsEE(HostSession hsess, ByteArrayOutputStream baos, String newScreenName) throws IOException {
        if (newScreenName.length() < 1 || newScreenName.length() > 20) {
            throw new IOException("Length of screenName is invalid (1-20 characters)");
        }

        // Starts as null so that the finally block closes only an output that was actually opened.
        XOutputFile xof = null;
        EEFile eef = new EEFile();
        eef.addScreen(new EEScreen(hsess, "memory", newScreenName, true));
        try {
            xof = new XOutputFile(baos);
            eef.write(xof);
        }
        finally {
            if (xof != null) {
                xof.close();
            }
        }
    }

    /**
     * Returns false and writes nothing when append is set and the existing file already uses
     * newScreenName; otherwise it rewrites the whole file at eefFileName and returns true.
     */
    public static boolean catchScreenAsEE(HostSession hsess, String eefFileName, String newScreenName, boolean append) throws IOException {
        if (newScreenName.length() < 1 || newScreenName.length() > 20) {
            throw new IOException("Length of screenName is invalid (1-20 characters)");
        }
        // The name is converted to ASCII and back, and any character that does not survive the
        // round trip makes the result differ, so the name is rejected.
        if (!CodepageMapper.convertASCIIToString(CodepageMapper.convertStringToASCII(newScreenName)).equals(newScreenName)) {
            throw new IOException("Invalid ASCII characters in screenName");
        }
        EEFile eef = null;

        boolean isInitialScreen = true;
        // Reaching the else branch, because append is false or the file is missing, starts an
        // empty EEFile that replaces whatever is at eefFileName.
        if (append && new File(eefFileName).exists()) {
            XFile xf = new XFile(eefFileName);
            try {
                eef = new EEFile(xf);
            }
            finally {
                xf.close();
            }

            // Bail out if already used
            if (eef.isUsed(newScreenName)) {
                return false;
            }
            else {
            	// The new screen is marked as initial only when the existing file holds no
            	// screens.
            	isInitialScreen = eef.screenCount == 0;
            }
        }
        else {
            eef = new EEFile();
        }

        // The target path is recorded as the screen's file name, which later serves as the
        // tie-breaker when screens are sorted.
        eef.addScreen(new EEScreen(hsess, eefFileName, newScreenName, isInitialScreen));

        XOutputFile xof = null;
        try {
            // Opening the output comes after the existing file was fully read and closed, because
            // the same path is first read and then overwritten.
            xof = new XOutputFile(eefFileName);
            eef.write(xof);
        }
        finally {
            if (xof != null) {
                xof.close();
            }
        }

        return true;
    }

    /**
     * Reads the header, file names and logic entries in order. Only when loadEEFiles is true does
     * it also load each linked file and build the sorted screens list and screensByName.
     */
    public EEMaster(String fileName, boolean loadEEFiles) throws IOException {
        this.fileName = fileName;

        XFile xf = null;
        try {
            xf = new XFile(fileName);
            lastModified = xf.lastModified();
            // Signature
            String sign = xf.readString(3);
            if (!sign.equals("eem")) {
                throw new IOException("Invalid EEM file signature");
            }
            // Version
            int version = xf.readByte();
            // Every version outside 0..5 is rejected before any further field is read.
            if (version < 0 || version > 5) {
                throw new IOException("Invalid EEM file version");
            }

            // Header fields are read in fixed order: file count, screen count, logic count,
            // initial index, then one byte each for delay and flags.
            int nbFiles = xf.readIntelUShort();
            // The stored screen count is skipped, because the count comes from the linked files
            // themselves.
            xf.readIntelUShort(); // Number of screens, not used
            int nbLogics = xf.readIntelUShort();
            initialScreenIndex = xf.readIntelUShort();
            delay = xf.readByte();
            flags = xf.readByte();

            // Read file names
            fileNames = new String[nbFiles];
            // Version 5 names use readUnicodeString() with no fixed width. Version 4 reads 12
            // Unicode characters and older versions read 12 OEM characters, and both of these are
            // trimmed and upper-cased, so only version 5 names keep their case when compared.
            for (int i = 0; i < nbFiles; i++) {
                // Read
                String fn = version == 5 ? xf.readUnicodeString() :
                    version == 4 ? xf.readUnicodeString(12).trim().toUpperCase() :
                        xf.readOEMString(12).trim().toUpperCase();
                // Sort as we go
                int j = 0;
                // This is an insertion sort. Reading "B", "A", "C": B goes to slot 0; A is less
                // than B at j=0, so B moves to slot 1 and A takes slot 0; C is not less than A or
                // B, so it lands at j=2. An equal name goes after the existing copies, because
                // only compareTo < 0 stops the scan.
                while (j < i) {
                    if (fn.compareTo(fileNames[j]) < 0) {
                        for (int n = i - 1; n >= j; n--) {
                            fileNames[n + 1] = fileNames[n];
                        }
                        break;
                    }
                    j++;
                }
                // Place
                fileNames[j] = fn;
            }

            // Read Logic
            logic = new EELogic[nbLogics];
            for (int i = 0; i < nbLogics; i++) {
                // Each EELogic reads its own part of the stream, and the version is passed along
                // so it can pick the matching layout.
                logic[i] = new EELogic(xf, version);
            }

            // Now read linked EE files (.eef files)
            if (loadEEFiles) {
                eeFiles = new EEFile[nbFiles];
                for (int i = 0; i < nbFiles; i++) {
                    // Resolve fileNames[i] relative to this EEM file
                	String path = XFile.getFileNameFromAnother(fileNames[i], xf.getFileName());
                    // The name is resolved against the path of this .eem file and loaded through
                    // the shared cache.
                    eeFiles[i] = getEEFile(path);
                    for(EEScreen scr : eeFiles[i].screens) {
                        addScreen(scr);
                    }
                }
                // Guard against an invalid initial screen index
                if (initialScreenIndex < 0 || initialScreenIndex >= screens.size()) {
                    // The index is checked against the merged count before the sort; sorting keeps
                    // the count the same, and the index is later applied to the sorted list.
                    initialScreenIndex = 0;
                }

                // Now sort the screens
                ArrayList<EEScreen> tmp = new ArrayList<>();
                // This is an insertion into tmp ordered by name and then by file name. With
                // (LOGIN,b), (MAIN,a), (LOGIN,a): tmp becomes [LOGIN b], then MAIN is appended,
                // then LOGIN a ties on name, wins on file name a < b, and goes to slot 0, giving
                // [LOGIN a, LOGIN b, MAIN a].
                for (Iterator<EEScreen> its = screens.iterator(); its.hasNext(); ) {
                    EEScreen scr1 = its.next();
                    int i;
                    for (i = 0; i < tmp.size(); i++) {
                        EEScreen scr2 = tmp.get(i);
                        // Compare names
                        int diff = scr1.getName().compareTo(scr2.getName());
                        if (diff == 0) {
                            // Compare file names
                            diff = scr1.getFileName().compareTo(scr2.getFileName());
                        }
                        // Only a strictly smaller key is inserted ahead, so screens with an equal
                        // name and file name keep their original relative order.
                        if (diff < 0) {
                            tmp.add(i, scr1);
                            break;
                        }
                    }
                    // When the loop ran to the end without inserting, scr1 is larger than every
                    // screen so far and is appended.
                    if (i == tmp.size()) {
                        tmp.add(scr1);
                    }
                }
                screens = tmp;

                // Build screensByName map
                String name;
                EEScreen scr;
                Iterator<EEScreen> it;
                for (it = screens.iterator(); it.hasNext(); ) {
                    scr = it.next();
                    name = scr.getName();
                    // The first screen met in sorted order claims the name, and later duplicates
                    // stay reachable only through getAllScreens.
                    if (screensByName.get(name) == null) {
                        screensByName.put(name, scr);
                    }
                }
            }
        }
        finally {
            if (xf != null) {
                xf.close();
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Replaces the file list and screens. Each file is read directly rather than through
     * getEEFile, so the EEFile instances are new and the cache is bypassed. The IOException for
     * zero screens is thrown only after fileNames, eeFiles and screens have already changed.
     */
    public void setEEFileNames(String[] fileNames) throws IOException {
        int nbFiles = fileNames.length;

        // Reset screens to empty list
        screens = new ArrayList<>();

        // Read linked EE files (.eef files)
        this.fileNames = fileNames;
        // A later IOException leaves some trailing entries of this array null.
        eeFiles = new EEFile[nbFiles];
        for (int i = 0; i < nbFiles; i++) {
            // Read from the absolute or relative path of fileNames[i]
            XFile xf = null;
            try {
                xf = new XFile(this.fileNames[i], fileName);
                eeFiles[i] = new EEFile(xf);
            }
            finally {
                if (xf != null) {
                    xf.close();
                }
            }
            // Screens are appended in file order first and sorted below by the same name-then-file
            // insertion used in the reading constructor.
            for (EEScreen scr : eeFiles[i].screens) {
                addScreen(scr);
            }
        }
        // Guard against an invalid initial screen index
        if (initialScreenIndex < 0 || initialScreenIndex >= screens.size()) {
        	initialScreenIndex = 0;
        }

        // Now sort the screens
        ArrayList<EEScreen> tmp = new ArrayList<>();
        for (Iterator<EEScreen> its = screens.iterator(); its.hasNext(); ) {
            EEScreen scr1 = its.next();
            int i;
            for (i = 0; i < tmp.size(); i++) {
                EEScreen scr2 = tmp.get(i);
                // Compare names
                int diff = scr1.getName().compareTo(scr2.getName());
                if (diff == 0) {
                    // Compare file names
                    diff = scr1.getFileName().compareTo(scr2.getFileName());
                }
                if (diff < 0) {
                    tmp.add(i, scr1);
                    break;
                }
            }
            if (i == tmp.size()) {
                tmp.add(scr1);
            }
        }
        screens = tmp;

        // Build screensByName map
        String name;
        EEScreen scr;
        Iterator<EEScreen> it;
        for (it = screens.iterator(); it.hasNext(); ) {
            scr = it.next();
            name = scr.getName();
            if (screensByName.get(name) == null) {
                screensByName.put(name, scr);
            }
        }

        // Bail out if no screens found
        if (screens.size() == 0) {
            throw new IOException("No screens found in specified EE files");
        }
    }

    /**
     * Change initial screen
     *
     * @param initialScreenIndex <0 for no init screen. Can be > than screens.size()
     */
    public void setInitialScreen(int initialScreenIndex) {
        this.initialScreenIndex = initialScreenIndex;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setLogic(EELogic[] logic) {
        this.logic = logic;
    }

    /*
     * Create an empty EEM file.
     */
    public static boolean createNewEEMFile(String eemFileName) throws IOException {

        // Writes the same header layout the reading constructor expects: version 5, all counts and
        // the initial index set to zero, and no name or logic entries after it. Loading the result
        // therefore gives a master with no files and no logic.
        XOutputFile xof = null;
        try {
            xof = new XOutputFile(eemFileName);
            // Signature
            xof.writeOEMString("eem");
            // Version
            xof.writeByte(5);
            xof.writeIntelUShort(0); // Number of files
            xof.writeIntelUShort(0); // Number of screens
            xof.writeIntelUShort(0); // Number of logic pages
            xof.writeIntelUShort(0); // Initial screen
            xof.writeByte(0); // Delay
            xof.writeByte(0); // Flags
        }
        finally {
            if (xof != null) {
                xof.close();
            }
        }
        return true;
    }

    /*
     * Write this master to its file.
     */
    public void write() throws IOException {
        // Only the master header, file names and logic are saved; the screens live in the separate
        // .eef files.
        XOutputFile xof = null;
        try {
            // Always write version 5
            int version = 5;
            xof = new XOutputFile(fileName);
            xof.writeOEMString("eem");
            xof.writeByte(version);
            // Names are written in the order of fileNames; the reading constructor sorts them
            // again, so their order on disk does not change loading.
            xof.writeIntelUShort(fileNames.length);
            // The constructor skips this count when reading, so it is informational only.
            xof.writeIntelUShort(screens.size());
            xof.writeIntelUShort(logic.length);
            xof.writeIntelUShort(initialScreenIndex);
            xof.writeByte(delay);
            xof.writeByte(flags);

            for (String fn : fileNames) {
                xof.writeZeroTermUnicodeString(fn);
            }

            for (EELogic eelogic : logic) {
                eelogic.write(xof);
            }
        }
        finally {
            if (xof != null) {
                xof.close();
            }
        }
    }

    /**
     * The empty arrays let write() loop over fileNames and logic without null checks. fileName
     * stays null until setFileName is called, and write() opens fileName.
     */
    public EEMaster() {
        logic = new EELogic[0];
        initialScreenIndex = 0;
        delay = 0;
        flags = 0;
        fileNames = new String[0];
        eeFiles = new EEFile[0];
    }

    /**
     * Does not re-sort screens or update screensByName, so getScreen does not find a screen added
     * this way.
     */
    public void addScreen(EEScreen eescreen) {
        screens.add(eescreen);
    }

    public EEScreen getInitialScreen() {
        // A negative index, which setInitialScreen documents as meaning no initial screen, lands
        // here and yields null.
        if (initialScreenIndex < 0 || initialScreenIndex >= screens.size()) {
            return null;
        }
        return screens.get(initialScreenIndex);
    }

    /**
     * Returns null for an unknown name, and for a name added only through addScreen or
     * loadCapture.
     */
    public EEScreen getScreen(String screenName) {
        return screensByName.get(screenName);
    }

    /**
     * This is the live internal list, so a caller that changes it changes this master.
     */
    public ArrayList<EEScreen> getAllScreens() {
        return screens;
    }

    public EEScreen getFirstScreen() {
    	return screens.isEmpty() ? null : screens.get(0);
    }

    public EEScreen getLastScreen() {
    	return screens.isEmpty() ? null : screens.get(screens.size()-1);
    }

    /**
     * Moves by expectedPosition from the screen found with indexOf, which uses equals, and clamps
     * the target to the list. With 5 screens and the current one at index 3, +4 gives 7, clamped
     * to 4, and -10 gives 0.
     */
    public EEScreen getPreviousNextScreen(EEScreen currentScreen, int expectedPosition) {
        int currentIndex = screens.indexOf(currentScreen);

        // A screen that is not in the list gives null instead of a clamped neighbour.
        if (currentIndex == -1) {
            return null;
        }

        int newIndex = currentIndex + expectedPosition;

        // Clamp to the list bounds
        if (newIndex < 0) {
        	newIndex = 0;
        }
        if (newIndex >= screens.size()) {
        	newIndex = screens.size() - 1;
        }

        return screens.get(newIndex);
    }

    public EELogic[] getLogic() {
        return logic;
    }

    /**
     * Reads the capture file directly, bypassing the cache, and appends its screens unsorted. An
     * empty file throws before anything changes, so flags becomes 1 only after a capture that has
     * screens.
     */
    public void loadCapture(String eefFileName) throws IOException {
        EEFile eef = new EEFile(eefFileName);
        if (eef.screens.isEmpty()) {
            throw new IOException("Screen Capture file '" + eefFileName + "' does not contain any screens");
        }
        for (EEScreen scr : eef.screens) {
            addScreen(scr);
        }
        flags = 1;
    }

    /**
     * Editing is allowed only when exactly one screen is loaded.
     */
    public boolean canEdit() {
        return screens.size() == 1;
    }

    /*
     * Compress using a RLE variant, choose best
     */
    static ByteArrayOutputStream compress(byte[] src, int encType) {
        // Choose best packing method
        switch (encType) {
        // The smallest of the three candidates wins and ties go to the earlier one. A result is
        // kept when its total size, including its two-byte header, is at most src.length.
        case 0:
        	ByteArrayOutputStream baos1 = encodeRunLengthWide(src);
        	ByteArrayOutputStream baos2 = encodeRunLengthEscape(src);
        	ByteArrayOutputStream baos3 = encodeRunLengthWide(src);
            int size1 = baos1.size();
            int size2 = baos2.size();
            int size3 = baos3.size();
            int min = (size1 < size2) ? size1 : size2;
            min = (size3 < min) ? size3 : min;
            // Bail out if we compress more than uncompressed
            if (min > src.length) {
                // When even the smallest candidate is larger than the input, control leaves the
                // switch and falls to the raw copy. For example, four distinct bytes that do not
                // include the escape value encode to 2+4=6 > 4.
                break;
            }
            // Ties go to the first algorithm
            else if (size1 == min) {
                return baos1;
            }
            else if (size2 == min) {
                return baos2;
            }
            else {
            	return baos3;
            }
        // Values 1..3 force one encoder with no size check; any encType other than 0..3 falls
        // through to the raw copy.
        case 1: return encodeRunLength(src);
        case 2: return encodeRunLengthEscape(src);
        case 3: return encodeRunLengthWide(src);
        }

        // In last resort, pass through
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first byte identifies the method (0 raw, 1, 2 or 3, matching the encoders' own first
        // byte), and for methods 2 and 3 the second byte holds the escape value.
        baos.write(0); // UNCOMPRESSED
        baos.write(0); // Extra data, currently not used
        try {
            baos.write(src);
        }
        catch (IOException ioe) {
            // Not going to happen: BAOS doesn't throw IOException
        }
        return baos;
	}

    /*
     * Simple RLE encoding, only textual repeatings
     */
    private static ByteArrayOutputStream encodeRunLength(byte[] src) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(1); // RUNLENGTH
        baos.write(0); // Extra data, currently not used

        byte prevB;
        int count;
        int pos = 0;
        int len = src.length;
        // A single byte below 0x80 is written as is; any other run becomes a count byte 0x80|n,
        // with n from 1 to 0x7F, followed by the value. For 0x41 0x41 0x41 0x42 the output is 83
        // 41 42; a lone 0xC8 becomes 81 C8, because written alone it would look like a count.
        while (pos < len) {
        	count = 0;
        	prevB = src[pos];
        	while (pos < len && prevB == src[pos]) {
        		pos++;
        		count++;
        	}

        	// Single bytes without the high bit are stored as is
        	if (count <= 1 && (prevB & 0x80) == 0) {
        		baos.write(prevB);
        	}
        	else {
        		// Runs longer than 0x7F are split
        		while (count > 0x7F) {
        			// 0xFF is 0x80|0x7F, meaning a full chunk of 127. A run of 300 becomes two
        			// such pairs covering 254 bytes, then AE plus the value for the remaining 46.
        			baos.write(0xFF);
        			baos.write(prevB);
        			count -= 0x7F;
        		}

        		if (count > 0) {
	        		baos.write(0x80 | count);
	        		baos.write(prevB);
        		}
        	}
        }

        return baos;
    }

    /*
     * RLE with an escape byte and 8-bit counts
     */
    private static ByteArrayOutputStream encodeRunLengthEscape(byte[] src) {
        // Find the least used character in source
        byte defaultEscape = findRarestByte(src);
        // The second header byte carries the escape value so that it can be recovered from the
        // output.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(2);
        baos.write(defaultEscape);

        byte prevB;
        int count;
        int pos = 0;
        int len = src.length;
        while (pos < len) {
        	count = 0;
        	prevB = src[pos];
        	while (pos < len && prevB == src[pos]) {
        		pos++;
        		count++;
        	}
            // A run longer than 2, or any run of the escape value itself, becomes the triple
            // escape, count, value, so a bare escape byte never appears in the output as data.
            // Runs of 1 or 2 are shorter written as literals.
            if (count > 2 || prevB == defaultEscape) {
        		// Counts fit in one byte, so a run of 600 becomes triples with counts 255, 255 and
        		// 90.
        		while (count > 0xFF) {
        			baos.write(defaultEscape);
        			baos.write(0xFF);
        			baos.write(prevB);
        			count -= 0xFF;
        		}
        		if (count > 0) {
	        		baos.write(defaultEscape);
	        		baos.write(count);
	        		baos.write(prevB);
        		}
        	}
        	else if (count == 2) {
        		baos.write(prevB);
        		baos.write(prevB);
        	}
        	else {
        		baos.write(prevB);
        	}
        }

        return baos;
    }

    /*
     * RLE with an escape byte and 16-bit counts
     */
    private static ByteArrayOutputStream encodeRunLengthWide(byte[] src) {
        // Find the least used character in source
        byte defaultEscape = findRarestByte(src);
        // The layout matches encodeRunLengthEscape except that the header's first byte is 3 and
        // the count takes two bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(3);
        baos.write(defaultEscape);

        byte prevB;
        int count;
        int pos = 0;
        int len = src.length;
        while (pos < len) {
        	count = 0;
        	prevB = src[pos];
        	while (pos < len && prevB == src[pos]) {
        		pos++;
        		count++;
        	}

            // A four-byte triple saves space only on runs of 4 or more, so runs of 2 or 3 are
            // written literally unless they consist of the escape value.
            if (count > 3 || prevB == defaultEscape) {
        		baos.write(defaultEscape);
        		// write(int) keeps only the low 8 bits, so these two calls emit the high byte and
        		// then the low byte of the count: a run of 1000 gives 03 E8, since 1000 is 0x3E8.
        		baos.write(count >> 8);
        		baos.write(count);
    			baos.write(prevB);
        	}
        	else if (count == 3) {
        		baos.write(prevB);
        		baos.write(prevB);
        		baos.write(prevB);
        	}
        	else if (count == 2) {
        		baos.write(prevB);
        		baos.write(prevB);
        	}
        	else {
        		baos.write(prevB);
        	}
        }

        return baos;
    }

    /*
     * Find least present byte in src[]; ties go to the lowest byte value
     */
    private static byte findRarestByte(byte[] src) {
        // One counter exists per unsigned byte value, indexed with b & 0xFF so that negative bytes
        // map to 128..255.
        int[] counter = new int[256];
        // Starting at src.length means any value seen less often than every byte of the input
        // qualifies. For a non-empty src at least one value always counts lower, so the 0xFF
        // default survives only for empty input.
        int leastSeen = src.length;
        int rarest = 0xFF;

        for (int i = src.length-1; i >= 0; i--) {
            byte b = src[i];
            counter[b & 0xFF]++;
        }

        // The strict < keeps the lowest value among equal counts, and a count of zero cannot be
        // beaten, so the scan stops there.
        for (int i = 0; i < 256; i++) {
            if (counter[i] < leastSeen) {
                rarest = i;
                leastSeen = counter[i];
                // Bail out ASAP when we matched a zero
                if (leastSeen == 0) {
                    break;
                }
            }
        }

        // The cast returns values 128..255 as negative bytes, which the encoders compare directly
        // against the source bytes.
        return (byte)rarest;
    }
}
