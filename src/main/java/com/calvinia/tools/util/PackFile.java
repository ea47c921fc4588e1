/*
 * Builds packed data files from a text configuration: the configuration is split into lowercased
 * words, MIME entries and packages of files are collected, and then a MIME table file, one or more
 * subpack files per package, a generated Java interface of constants, a log and a "999" index are
 * written. PackFile.parse drives the run, and Mime.parse and Package.parse each consume words and
 * hand back the first word they do not recognise, which their caller examines next. fileOpen must
 * run before any package is packed, because fileNewPackage and fileNewEntry write to the interface
 * file. s_Vector collects alternating output names and byte sizes, which parse finally turns into
 * the index. Most failures end the process through System.exit(1).
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ListIterator;
import java.util.Vector;

// parsing des fichiers de conf text
// d?coupage en mot
// cr?ation de la structure
class PackFile
{
    /**
     * Shared list of alternating items: an output file name (a String, without directory) followed
     * by that file's byte length (an Integer). parse reads it back two at a time to write the 999
     * index, so every name added must be followed by its size.
     */
    static Vector   s_Vector = new Vector();

    // -----------------------------------------------------------------------
    static void LOG(String str)     { System.out.println(str); }
    static void ERR(String str)     { System.err.println("ERROR :: "+str); }


    /**
     * Selects the byte order used by write16 and write32 for pack headers and offset tables; with
     * false the low byte comes first. The 999 index calls write32LittleEndian directly and ignores
     * this flag.
     */
    static final boolean bigEndian = false;
    static void write32BigEndian(int entry, byte[] buffer, int offset) throws Exception
    {
        // Most significant byte first: 0x12345678 becomes 12 34 56 78; the caller must leave four
        // bytes of room from offset.
        buffer[offset + 0]= (byte)((entry >> 24) & 0xff) ;
        buffer[offset + 1]= (byte)((entry >> 16) & 0xff) ;
        buffer[offset + 2]= (byte)((entry >> 8)  & 0xff) ;
        buffer[offset + 3]= (byte)((entry >> 0)  & 0xff) ;
    }
    static void write16BigEndian(int entry, byte[] buffer, int offset) throws Exception
    {
        // Only the low 16 bits of entry are kept, so 70000 is stored as 4464.
        buffer[offset + 0]= (byte)((entry >> 8)  & 0xff) ;
        buffer[offset + 1]= (byte)((entry >> 0)  & 0xff) ;
    }

    static void write32LittleEndian(int entry, byte[] buffer, int offset) throws Exception
    {
        // Least significant byte first: 0x12345678 becomes 78 56 34 12.
        buffer[offset + 0]= (byte)((entry >> 0)  & 0xff) ;
        buffer[offset + 1]= (byte)((entry >> 8)  & 0xff) ;
        buffer[offset + 2]= (byte)((entry >> 16) & 0xff) ;
        buffer[offset + 3]= (byte)((entry >> 24) & 0xff) ;
    }
    static void write16LittleEndian(int entry, byte[] buffer, int offset) throws Exception
    {
        buffer[offset + 0]= (byte)((entry >> 0)  & 0xff) ;
        buffer[offset + 1]= (byte)((entry >> 8)  & 0xff) ;
    }

    static void write32(int entry, byte[] buffer, int offset) throws Exception
    {
        if (bigEndian)
            write32BigEndian(entry, buffer, offset);
        else // do little endian
            write32LittleEndian(entry, buffer, offset);
    }
    static void write16(int entry, byte[] buffer, int offset) throws Exception
    {
        if (bigEndian)
            write16BigEndian(entry, buffer, offset);
        else // do little endian
            write16LittleEndian(entry, buffer, offset);
    }

    // -----------------------------------------------------------------------
    // format du fichier: nbOfType | longueur | type | longueur | type ...
    static class Mime
    {
        /**
         * Holds the MIME table as static state, one entry per "mime" block in the configuration,
         * filled by parse and read by getMime during FFile.load and by getMimeForValue for the
         * log. The limit is checked after each block, so at most 254 entries are accepted before
         * the run exits.
         */
        final static int MAX_NB_OF_TYPE = 255;

        /**
         * ext[i] and type[i] describe entry i; both come from getWord, so extensions and types are
         * lowercase.
         */
        static String ext[] = new String[MAX_NB_OF_TYPE];
        static byte[] type[] = new byte[MAX_NB_OF_TYPE][];
        /**
         * Number of entries; also the index getMime returns when no extension matches, which
         * getMimeForValue reports as "unknown".
         */
        static int nbOfType = 0;

        /**
         * Serialized table built by pack: one count byte, then for each entry a length byte
         * followed by the type's UTF-8 bytes.
         */
        static byte[] data;
        /**
         * Keywords are lowercased because getWord lowercases every token, so a keyword written
         * with capitals would otherwise never match.
         */
        static String strExtension = "extension".toLowerCase();
        static String strType = "type".toLowerCase();

        /**
         * Reads the keys of one "mime" block into slot nbOfType: "extension" sets the extension
         * and "type" the type string, in any order, a repeated key overwriting the earlier one.
         * The first other word ends the block and is returned for the caller to test; if the input
         * ends first, the last word read is returned.
         */
        static String parse(BufferedReader in) throws Exception
        {
            String s = null;
            while (in.ready())
            {
                s = getWord(in);
                if (s.equals(strExtension))
                    ext[nbOfType] = getWord(in);
                else if (s.equals(strType))
                {
                    s = getWord(in);
                    type[nbOfType] = s.getBytes("UTF-8");
                }
                else
                    break;
            }
            // The slot is counted once per block, whichever keys were given.
            nbOfType++;
            if (nbOfType >= MAX_NB_OF_TYPE)
            { ERR("fatal error: too may mime type defined"); System.exit(1); }
            return s;
        }

        /**
         * @return type index
         */
        static int getMime(String filename)
        {
            // Returns the index of the first entry whose extension ends the lowercased name, with
            // no dot required: with entries "g" then "png", "logo.png" gets 0. A null name or no
            // match yields nbOfType.
            if (filename == null)
                return nbOfType;
            for(int i=0; i<nbOfType; i++)
            {
                if (filename.toLowerCase().endsWith(ext[i]))
                    return i;
            }
            return nbOfType;
        }

        // -------------------------------------------------------
        // pack one file
        static void pack(String path, String filename) throws Exception
        {

            // Writes the table to path plus the uppercased file name, registers it in the
            // interface as PACK_MIME_TYPE and appends its name and byte length to s_Vector. For
            // types "image/png" (9 bytes) and "text/plain" (10 bytes), size is 1+9+1+10 = 21 and
            // data holds 22 bytes.
            PackFile.fileLog("\nnew pack : " + filename + " (MIME type)");
            PackFile.fileNewPackage("MIME_TYPE", filename);
            // The name is stored before the path is prefixed, so the index holds only the bare
            // name.
            s_Vector.add(filename);

            // Only the file name is uppercased, not the folder in front of it.
            filename = path + filename.toUpperCase();

            int size = 0;
            for(int i=0; i<nbOfType; i++)
            {
                // Each type length must fit the single length byte written below.
                if (type[i].length >= 254)
                { ERR("fatal error: must increase size to store length of each mime type"); System.exit(1); }
                size++; size += type[i].length;
            }

            data = new byte[ 1 + size ];

            int offset = 0;
            // The count takes one byte; nbOfType stays below 255 because parse exits earlier.
            data[offset++] = (byte)(nbOfType&0xff);
            for(int i=0; i<nbOfType; i++)
            {
                PackFile.fileLog("    mime : " + i);
                PackFile.fileLog("        extension: " + ext[i]);
                PackFile.fileLog("        type     : " + getMimeForValue(i));
                if (type[i].length > 255)
                { ERR("fatal error, MIME type lenght is too big"); System.exit(1); }
                data[offset++] = (byte)(type[i].length & 0xff);
                System.arraycopy(type[i], 0, data, offset, type[i].length);
                offset += type[i].length;
            }

            // ecriture de type[ ] dans un fichier
            FileOutputStream fd_dataOut = null;
            try {
                   fd_dataOut = new FileOutputStream(filename);
               } catch (Exception e2) { ERR("fatal error, cannot create output file for mime type :" + filename); System.exit(1);}
            if (fd_dataOut == null) { ERR("fatal error, cannot create output file for mime type :" + filename); System.exit(1); }
            fd_dataOut.write(data);
            fd_dataOut.close();

            // Pairs with the name added at the start of this method.
            s_Vector.add(new Integer(data.length));
        }

        /**
         * Maps an index to its type string; any index at or beyond nbOfType, including the one
         * getMime returns for no match, reads "unknown".
         */
        static String getMimeForValue(int i)
        {
            if (i >= nbOfType)
                return "unknown";
            return new String(type[i]);
        }

    }

    // -----------------------------------------------------------------------
    // un package compos? d'un ensemble de subpackages de taille maxPackageSize, ou moins
    class Package
    {
        /**
         * One configured package: its files are loaded, split into subpacks whose data stays below
         * maxPackageSize, and written as numbered files based on packfileName, while the interface
         * file gets an index constant for each file.
         */
        String name;
        /**
         * Output base name; defaults to the package's sequence number, is replaced by a "packname"
         * key, and is uppercased in both cases.
         */
        String packfileName;
        /**
         * FFile entries in configuration order; a file's position here is its global index in the
         * package and the value of its constant.
         */
        Vector fileList;

        // -----------------------------------------------------------------------
        // une entr?e de donn?e est cod? de la mani?re suivante
        class FFile
        {
            /**
             * One data entry. After load, fileData holds one MIME byte followed by the file
             * content, possibly LZMA compressed, and getSize counts that extra byte.
             */
            String id;
            String filename;
            /**
             * COMPRESS_NONE or COMPRESS_LZMA, set by whichever of "file" or "compress" was read
             * last.
             */
            int    compression;
            final int COMPRESS_NONE = 0;
            final int COMPRESS_LZMA = 1;
            final String strLZMA = "lzma".toLowerCase();
            byte[] fileData;
            /**
             * -1 until load sets it from Mime.getMime.
             */
            int    mimeType;

            FFile(String _id)
            { id = _id; compression = COMPRESS_NONE; mimeType = -1; fileData = null; }

            String strFile = "file".toLowerCase();
            String strCompression = "compress".toLowerCase();

            /**
             * Reads "file <name>" or "compress <name>" pairs; both set the same filename, and
             * "compress" also selects LZMA. Returns the first other word, which Package.parse
             * tests next without reading a new one.
             */
            String parse(BufferedReader in) throws Exception
            {
                String s = null;
                while (in.ready())
                {
                    s = getWord(in);
                    if (s.equals(strFile))
                    {
                        filename = getWord(in);
                        compression = COMPRESS_NONE;
                    }
                    else if (s.equals(strCompression))
                    {
                        filename = getWord(in);
                        compression = COMPRESS_LZMA;
                    }
                    else
                        break;
                }
                return s;
            }

            // -------------------------------------------------------
            // ouvre le fichier
            // compresse le si besoin
            // cr?e l'entete
            // charge les data dans fileData
            void load() throws Exception
            {
                // Resolves the MIME index, reads the file from inDir, optionally through lzma.exe,
                // and builds fileData; Package.pack calls this for every entry before computing
                // any sizes.
                mimeType = Mime.getMime(filename);
                fileData = null;
                // A missing name or the name "dummy" gives an empty entry with no MIME byte, so it
                // takes zero bytes and its start and end offsets in the table are equal.
                if (filename == null || filename.equalsIgnoreCase("dummy"))
                {
                    fileData = new byte[0];
                    return;
                }
                // Paths are joined with "/", and lzma.exe is expected in compressorDir.
                String fullFileName = inDir + "/" + filename;

                // 1- doit-on lancer la compression  ?
                if (compression == COMPRESS_LZMA)
                {
                    // 1.0- check availability
                    {
                        File fTest = new File(compressorDir + "/lzma.exe");
                        // The tool is checked before anything else, so a missing lzma.exe stops
                        // the run even when the .lzma file already exists.
                        if (!fTest.exists())
                        {
                            PackFile.fileLog("\n>> Cant find lzma.exe"    );
                            ERR("Cant find lzma.exe");
                            printHelp();
                            System.exit(1);
                            return;
                        }
                    }

                    // on compresse seulement si le fichier .lzma n'existe pas encore
                    try
                    {
                        // An existing .lzma file is reused as is. Deleting it is the only way to
                        // make this step compress again. A failed run leaves no .lzma file.
                        File fLzma = new File(fullFileName + ".lzma");
                        if (!fLzma.exists())
                        {
                            // Runs lzma.exe with "e", the source path and the target path, then
                            // waits; the array form passes each path as one argument even when it
                            // contains spaces.
                            java.lang.Process p = Runtime.getRuntime().exec(new String[]{compressorDir + "/lzma.exe", "e", fullFileName, fullFileName + ".lzma"});
                            if (p.waitFor() != 0) { fLzma.delete(); throw new Exception("lzma.exe failed"); }
                        }
                        // From here on the compressed file is the one read into the entry.
                        fullFileName += ".lzma";
                    }
                    catch (Exception e)
                    // si ?a ne marche pas, on se barre en erreur fatale
                    {
                        PackFile.fileLog("\n>> FILE COMPRESSION FAILED : " + fullFileName    );
                        ERR("file compression failed : " + fullFileName);
                        System.exit(1);
                        return;
                    }
                }

                // 2- get input flow
                FileInputStream fd_dataIn = null;
                try {
                    fd_dataIn = new FileInputStream(fullFileName);
                } catch (Exception e1) { PackFile.fileLog("\n>> FILE NOT FOUND : " + fullFileName    );  ERR("file not found:" + fullFileName); System.exit(1); return; }
                if (fd_dataIn == null) return;


                // 3- create output
                // reader les donn?es du fichier d'entr?e
                int fileSize = fd_dataIn.available();
                // available() is taken as the file length and the file is read in one call; a
                // short read stops the run instead of packing partial data.
                byte[] data = new byte[fileSize];
                int dataread = fd_dataIn.read(data, 0, fileSize);
                if (dataread != fileSize)
                { ERR("fatal error, change method to read whole file"); System.exit(1); }
                fd_dataIn.close();


                fileData= new byte[data.length + 1];
                // The first byte is the MIME index; compression adds 127, so index 2 is stored as
                // 2 uncompressed and as 129 (byte 0x81) compressed.
                fileData[0] = (byte)mimeType;
                if (compression != COMPRESS_NONE) fileData[0] += 127;
                System.arraycopy(data, 0, fileData, 1, data.length);
            }

            /**
             * Size includes the MIME byte; 0 before load.
             */
            int getSize()   { if (fileData == null) return 0;  return fileData.length; }
            byte[] getData(){ return fileData; }
        }


            // -----------------------------------------------------------------------
        FFile curFile = null;
        /**
         * Copied from the top-level value when the package is declared, so a later
         * "maxpackagesize" line does not change it.
         */
        int maxPackageSize;
        /**
         * Caps the subpack count and sizes the subPackFat and dataSize arrays in pack.
         */
        final int MAX_NUMBER_OF_SUBPACK = 255;

        Package(String _name, int _maxPackageSize, int _id)
        {
            name = _name;
            // The default name is the sequence number, e.g. id 3 gives "3"; uppercasing leaves
            // digits unchanged.
            packfileName = _id+"";  packfileName = packfileName.toUpperCase();
            maxPackageSize = _maxPackageSize;
            fileList = new Vector();
        }

        /**
         * Lowercased to match getWord's tokens, so "packName" becomes "packname".
         */
        String strId = "id".toLowerCase();
        String strPackName = "packName".toLowerCase();

        /**
         * Consumes "packname <name>" and "id <id>" items. After an "id", FFile.parse returns the
         * word that ended the entry; it stays in s and is tested on the next pass instead of
         * reading a new word. The first word that is neither key is returned to PackFile.parse.
         */
        String parse(BufferedReader in) throws Exception
        {
            String s = null;
            while (in.ready())
            {
                if (s == null)
                    s=getWord(in);
                if (s.equals(strPackName))
                {
                    s = null;
                    packfileName = getWord(in);
                    packfileName = packfileName.toUpperCase();
                }
                else if (s.equals(strId))
                {
                    s = getWord(in);
                    curFile = new FFile(s);
                    fileList.add(curFile);
                    s = curFile.parse(in);
                }
                else
                    break;
            }
            return s;
        }

        // -------------------------------------------------------
        // algorithme:
        //  - On se contente de remplir le subpack[0] jusqu'? ce qu'il soit plein.
        //    - on passe ?ventuellement ? au moins deux subpacks
        //  - on remplit les autres suivant un algo simple besoin/place disponnible
        // 1) chargement de tous les fichiers
        // 2) calcul de la taille de chaque subpack
        // 3) remplissage des subpacks
        void pack() throws Exception
        {
            // 1) chargement de tous les fichiers
            for(int i=0; i<fileList.size(); i++)
            {
                // Every file is loaded before the split below, because the split needs all sizes,
                // and the output step then reuses the loaded data.
                curFile = (FFile)fileList.get(i);
                curFile.load();
            }

            // 2) calcul taille de chaque subpack
            int nbData = fileList.size();
            // Subpacks are filled greedily in order: subPackFat[k] is the index of the first file
            // of subpack k and dataSize[k] the sum of its file sizes, kept below maxPackageSize.
            // With a limit of 100 and sizes 40, 50 and 30, subpack 0 takes files 0 and 1 (90
            // bytes) and subpack 1 starts at file 2.
            int nbSubPack=0;
            short[] subPackFat = new short[MAX_NUMBER_OF_SUBPACK];
            int[]  dataSize    = new int[MAX_NUMBER_OF_SUBPACK];



            subPackFat[nbSubPack] = 0;
            for(int i=0; i<nbData; i++)
            {
                curFile = (FFile)fileList.get(i);
                int fileSize = curFile.getSize();
                // A file of at least the limit can never fit; without this check each retry would
                // open another empty subpack.
                if (fileSize >= maxPackageSize)
                { ERR("fatal error, file <" + curFile.filename + "> is bigger than current maxpackagesize"); System.exit(1);}

                dataSize[nbSubPack] += fileSize;
                // Only data bytes count here; the header and offset table written later are not
                // included, so a file on disk can exceed maxPackageSize.
                if (dataSize[nbSubPack] >= maxPackageSize)
                {
                    dataSize[nbSubPack] -= fileSize;
                    nbSubPack++;
                    if (nbSubPack >= MAX_NUMBER_OF_SUBPACK)
                    { ERR("fatal error, nb of subpack exceed max number of subpack, raise maxpackagesize value"); System.exit(1);}
                    // The file that overflowed becomes the first of the new subpack; the i-- below
                    // makes the loop add it again to the fresh total.
                    subPackFat[nbSubPack] = (short)(i&0xffff);
                    dataSize[nbSubPack] = 0;
                    // on recommence le traitement du m?me fichier
                    i--;
                }
            }
            // Turns the index of the last subpack into a count.
            nbSubPack++;

            // 3) remplissage des subpacks
            int dataOffset = 0;
            PackFile.fileNewPackage(name, packfileName);
            PackFile.fileLog("\nnew pack : \\" + packfileName + "    ("+name.toUpperCase()+")");
            for(int curSubPack=0; curSubPack<nbSubPack; curSubPack++)
            {
                // 3.1) r?cup?reration de la taille en octets du pack en cours
                int offset = 0;

                // cr?ation du tableau des indices sur les data * fichier image
                int nbDataInSubPack;
                // The last subpack runs to the end of the list; the others end where the next one
                // begins.
                if (curSubPack == (nbSubPack - 1))
                    nbDataInSubPack = nbData - subPackFat[curSubPack];
                else
                    nbDataInSubPack = subPackFat[curSubPack + 1] - subPackFat[curSubPack];
                byte[] data;

                // creation du buffer data du subpack
                if (curSubPack ==0)
                {
                    // Subpack 0 layout: the file count and subpack count (16 bits each), the
                    // first-file index of every subpack (16 bits each), nbDataInSubPack+1 offsets
                    // of 32 bits, then the data. With 2 subpacks and files of 40 and 50 bytes this
                    // gives 8 header bytes, 12 offset bytes, offsets 20, 60 and 110, and a
                    // 110-byte buffer.
                    data = new byte[   4              // nombre de data total + nombre de subpack
                                    +  2*nbSubPack    // table des subpack
                                    + (nbDataInSubPack+1)
                                     * 4              // position dans le subpack de la donnee
                                    + dataSize[curSubPack]];    // les data

                    write16(nbData,    data, offset); offset += 2;
                    write16(nbSubPack, data, offset); offset += 2;
                    for(int i=0; i<nbSubPack; i++)
                    {
                        write16(subPackFat[i], data, offset); offset += 2;
                    }
                    // les data commencent apres la table des offsets
                    dataOffset = offset + (nbDataInSubPack+1) * 4;
                }
                else
                {
                    // Later subpacks hold only the offset table and data; one file of 30 bytes
                    // gives offsets 8 and 38 in a 38-byte buffer.
                    data = new byte[(nbDataInSubPack+1)
                                    * 4              // position dans le subpack de la donnee
                                    + dataSize[curSubPack]];    // les data
                    // 0) cr?ation du tableau des indices sur les data * fichier image
                    dataOffset=(nbDataInSubPack+1) * 4;
                }


                // 0 ? nbDataInSubPack-1 => le dernier est la limite de la pile
                // construction du tableau des offset sur les data
                for (int i=0; i<nbDataInSubPack; i++)
                {
                    // Offsets count from the start of this subpack's buffer, header included.
                    write32(dataOffset, data, offset); offset += 4;

                    curFile = (FFile)fileList.get(subPackFat[curSubPack]+i);
                    dataOffset += curFile.getSize();
                }
                // The extra final offset marks the end of the last file and equals the buffer
                // length, so each size is the difference of neighbouring offsets.
                write32(dataOffset, data, offset); offset += 4;

                // 3.2) ajout des data une ? une, et compilation des log
                for (int i=0; i<nbDataInSubPack; i++)
                {
                    // 1) calcul offset ?ventuel
                    // 2) ajout dans le flux
                    curFile = (FFile)fileList.get(subPackFat[curSubPack]+i);
                    byte[] fileData = curFile.getData();


                    // 3.3) log/define; ici les offset de chaque data sont n?cessairement les bons

                    PackFile.fileLog("    data:" + (subPackFat[curSubPack]+i) + " -> " + name.toUpperCase() + "_" + curFile.id.toUpperCase());
                    PackFile.fileLog("        file         : " + curFile.filename);
                    if (curSubPack==0)
                        PackFile.fileLog("        in subpack   : \\" + packfileName);
                    else
                        PackFile.fileLog("        in subpack   : \\" + packfileName + "." + curSubPack);
                    if (fileData == null)
                    { ERR("no data to add"); System.exit(1); }
                    else
                    {
                        PackFile.fileLog("        MIME type    : " + curFile.mimeType + " (" + Mime.getMimeForValue(curFile.mimeType) + ")");
                        PackFile.fileLog("        size         : " + fileData.length  );
                        // offset here equals the table value written for this file, since data is
                        // copied right after the table in the same order.
                        PackFile.fileLog("        start@offset : " + offset           );
                        PackFile.fileLog("        end@offset   : " + (offset + fileData.length));
                        // The constant's value is the file's global index across all subpacks, not
                        // its position within the subpack.
                        PackFile.fileNewEntry(name,
                                              curFile.id,
                                              subPackFat[curSubPack]+i);
                        System.arraycopy(fileData, 0, data, offset, fileData.length);
                        offset += fileData.length;
                    }
                }

                FileOutputStream fd_dataOut = null;
                // Subpack 0 uses the bare name and subpack k adds ".k", e.g. "1", "1.1", "1.2";
                // s_Vector gets the name without outDir, and the size follows at the end of this
                // pass.
                String filename = outDir + "/" + packfileName;
                if (curSubPack > 0)
                {
                    filename += "."+curSubPack;
                    s_Vector.add(packfileName + "." + curSubPack);
                }
                else
                    s_Vector.add(packfileName);
                try {
                       fd_dataOut = new FileOutputStream(filename);
                   } catch (Exception e2) { ERR("fatal error, cannot create output file:" + filename); System.exit(1);}
                if (fd_dataOut == null) { ERR("fatal error, cannot create output file:" + filename); System.exit(1); }
                fd_dataOut.write(data);
                fd_dataOut.close();

                s_Vector.add(new Integer(data.length));
            }
            // NAME_MAX holds the file count, one past the highest index constant.
            PackFile.fileNewEntry(name,
                                  "MAX",
                                  nbData
                                );
        }
    }

    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------

    boolean release = false;
    /**
     * Directories are static so that the static Mime class and FFile.load can read them; exec
     * replaces each one with an absolute path.
     */
    static String outDir = "./";
    static String headerDir = "./";
    static String inDir = "./";
    static String compressorDir = "./";

    /**
     * Resolves a relative path against the working directory without checking that it exists.
     */
    String getPath(String path) throws Exception
    {
        File dir = new File( path );

            return dir.getAbsolutePath();
    }

    public static void main(String args[])
    {
        try {
            // Any exception reaching this point is only printed through LOG.
            PackFile m = new PackFile();
            m.exec(args);
        } catch (Exception e) { LOG("error while executing :"  + e); }
    }

    void printHelp()
    {
        LOG("usage:");
        LOG("    java packFile -d <outdir> -i <indir> -h <headerdir> -c <compressordir> confFile");
        LOG("      outdir    : output directory for the packaged data");
        LOG("      indir     : input directory (where to find the data to package)");
        LOG("      headerdir : output directory for header(src) files");
        LOG("      conFfile  : configuration file for packaging");
        LOG(" compressordir  : where can we find lzma.exe tool.");
    }

    /**
     * Options may come in any order and each consumes the next argument; any other argument,
     * including an option given last without a value, is taken as the configuration file, the last
     * one winning.
     */
    void exec(String args[])
    {
        try
        {
            // options:
            //      -d [out directory]        output directory
            //      -i [in directory]         input directory
            //      -h [header directory]     header directory
            //      -c [compressor directory] compressor directory
            if( args.length == 0)
                { printHelp(); return; }

            String iniFilename = null;
            release = false;

            // parse la ligne de commande
            for(int i=0; i<args.length; i++)
            {
                if ( args[i].compareToIgnoreCase("-d")==0 && (i+1)<args.length)
                    { outDir = args[i+1]; outDir = getPath(outDir); i++; }
                else if ( args[i].compareToIgnoreCase("-i")==0 && (i+1)<args.length)
                    { inDir = args[i+1]; inDir = getPath(inDir); i++; }
                else if ( args[i].compareToIgnoreCase("-h")==0 && (i+1)<args.length)
                    { headerDir = args[i+1]; headerDir = getPath(headerDir); i++; }
                else if ( args[i].compareToIgnoreCase("-c")==0 && (i+1)<args.length)
                    { compressorDir = args[i+1]; compressorDir = getPath(compressorDir); i++; }
                else
                    { iniFilename = new String(args[i]); iniFilename = getPath(iniFilename); }
            }


            if (iniFilename != null)
                parse(iniFilename);
            else
                ERR("no data file to parse");
        }
        catch (Exception e)
        { LOG("ERROR::" + e); System.exit(1); }
    }



    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------

    static boolean generateCFile = false;
    /**
     * Opened by fileOpen and closed by fileClose; fileNewPackage and fileNewEntry write to
     * interfaceFile without a null check, so they work only between those two calls.
     */
    static FileWriter logFile;
    static FileWriter defineFile;
    static FileWriter interfaceFile;

    static void fileOpen(String inFile) throws Exception
    {
        // The log sits next to the configuration file: "packs.txt" gives "packs.txt.log".
        logFile = new FileWriter(inFile + ".log");
        if (generateCFile) defineFile = new FileWriter(headerDir + "/DATA.hpp");
        if (generateCFile) defineFile.write("// this file was created by the data exporter (packFile)\n");
        if (generateCFile) defineFile.write("// use it in your java code if you intend to use the preprocessor in java\n"    );
        // Starts the DATA interface whose closing brace fileClose writes.
        interfaceFile = new FileWriter(headerDir + "/DATA.java");
        interfaceFile.write("// this file was created by the data exporter (packFile)\n");
        interfaceFile.write("interface DATA \n");
        interfaceFile.write("{\n"    );
    }

    static void fileClose() throws Exception
    {
        if (logFile !=null) logFile.close();
        if (generateCFile)
        if (defineFile!=null) defineFile.close();
        if (interfaceFile!=null)
        {
            interfaceFile.write("};\n");
            interfaceFile.close();
        }
    }

    /**
     * Lines are dropped when no log file is open.
     */
    static void fileLog(String s) throws Exception          { if (logFile !=null) logFile.write(s + "\n"); }

    // -----------------------------------------------------------------------
    static void fileNewPackage(String packageName, String packageFileName) throws Exception
    {
        // Adds a String constant PACK_<NAME> holding "/" plus the file name; package "sprites"
        // stored as "1" gives PACK_SPRITES = "/1".
        packageName =packageName.toUpperCase();
        interfaceFile.write("\n");
        interfaceFile.write("\t//--------------------------------------------------------------------------\n");
        interfaceFile.write("\tfinal static String  PACK_"+packageName+" \t\t\t= \"/" + packageFileName + "\";\n");
        interfaceFile.write("\n");

        if (generateCFile) defineFile.write("\n");
        if (generateCFile) defineFile.write("//------------------------------------------------------------------------------\n");
        if (generateCFile) defineFile.write("#define PACK_"+packageName+" \t\t\t DATA.PACK_" + packageName+"\n");
        if (generateCFile) defineFile.write("\n");
    }
    static void fileNewEntry(String packageName, String entryName, int value) throws Exception
    {
        packageName = packageName.toUpperCase();
        entryName = entryName.toUpperCase();
        // Adds an int constant <PACKAGE>_<ENTRY> with both parts uppercased; package "sprites", id
        // "logo" and index 0 give SPRITES_LOGO = 0.
        interfaceFile.write("\tfinal static int "+packageName+"_"+entryName+" \t\t\t= "+value+";\n");
        if (generateCFile) defineFile.write("#define " + packageName+"_"+entryName+" \t\t\t (DATA."+packageName+"_"+entryName+")\n");
    }

    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------
    String strMime = "mime".toLowerCase();
    String strPackage = "package".toLowerCase();
    String strMaxPackageSize = "maxPackageSize".toLowerCase();
    String strId = "id".toLowerCase();
    /**
     * Default limit in bytes; a "maxpackagesize" line applies only to packages declared after it.
     */
    int    maxPackageSize = 65536;
    Vector packageList = null;
    Package currentPack=null;

    // -----------------------------------------------------------------------
    // les fils de parsing s'arr?tent sur les caract?re espace, tab, return
    static String getWord(BufferedReader in) throws Exception
    {
        // Returns the next word, lowercased. Words end at space, tab, newline, carriage return or
        // ':', so "id:logo" and "id logo" read the same, and "//" skips the rest of the line. At
        // the end of the input whatever was gathered is returned, possibly an empty string.
        String out="";
        char[] car = new char[2];
        boolean buffered = false;
        while (in.ready())
        {
            if (buffered)
            { car[0] = car[1]; buffered = false; }
            else
                car[0] = (char)in.read();

            // A single '/' needs one character of look-ahead: car[1] keeps it and buffered makes
            // the next pass use it instead of reading, so "image/png" stays one word.
            if (car[0] == '/')
            {
                car[1] = (char)in.read();
                if (car[1] == '/')
                {
                    in.readLine();
                    // A comment before the word has started is skipped and reading goes on after
                    // that line; a comment after the word ends it.
                    if (out.length()==0) continue;
                    return out.toLowerCase();
                }
                buffered = true;
            }
            if (car[0]== ' ' || car[0]== '\t'|| car[0]=='\n'|| car[0]=='\r'|| car[0]==':')
            {
                if (out.length() !=0) return out.toLowerCase();
                continue;
            }
            out += (car[0]+"");
            // trim drops other control characters as soon as they are appended, so they never
            // appear in a word.
            out=out.trim();
        }
        return out.toLowerCase();
    }

    // -----------------------------------------------------------------------
    void parse(String inFile) throws Exception
    {
        // The log and interface writers must be open before any pack writes to them.
        fileOpen(inFile);
        try
        {
            String s = null;
            BufferedReader in = new BufferedReader(new FileReader(inFile));

            packageList = new Vector();

            // Packages are numbered from 1 in declaration order; the MIME table takes the name
            // "0".
            int packageCounter = 1;
            while (in.ready())
            {
                // s may hold a word already read by a nested parse, which is tested before any new
                // read.
                if (s==null) s = getWord(in);
                if (s.equals(strMime))
                {
                    s = Mime.parse(in);
                }
                else if (s.equals(strMaxPackageSize))
                {
                    s = getWord(in);
                    maxPackageSize = Integer.parseInt(s);
                    fileLog("\nmaxPackageSize set to " + maxPackageSize+" byte");
                    s = null;
                }
                else if (s.equals(strPackage))
                {
                    s = getWord(in);
                    currentPack = new Package(s, maxPackageSize, packageCounter++);
                    packageList.add(currentPack);
                    s = currentPack.parse(in);
                }
                else
                {
                    // Unknown top-level words are skipped.
                    s = null;
                }
            }
            in.close();

            // The MIME table is written first, so its name and size are the first pair in
            // s_Vector.
            Mime.pack(outDir + "/", "0");
            for(int i=0; i<packageList.size(); i++)
            {
                currentPack = (Package)packageList.get(i);
                currentPack.pack();
            }
        }
        catch (Exception e)
        {
            // An error stops the run, so no 999 index is written from the pairs collected so far.
            ERR("error while parsing/processing :: "+e);
            System.exit(1);
        }
        // Closing waits until every package is written, since packing adds constants to the
        // interface file.
        fileClose();

        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(outDir+"/999");
        }
        catch (Exception e)
        {
            ERR("fatal error, cannot create output file for 999 file");
            System.exit(1);
        }

        // Index layout: the number of pairs, then for each pair the name length, the name bytes in
        // the default charset and the size, all 32-bit little endian. ["0", 22, "1", 110] gives
        // count 2 and a first record 01 00 00 00, '0', 16 00 00 00.
        int nCount = s_Vector.size()>>1;
        ListIterator iter = s_Vector.listIterator();
        byte[] pData = new byte[4];
        write32LittleEndian(nCount, pData, 0);
        fOut.write(pData);
        String sw = null;
        Integer iw = null;
        while (iter.hasNext())
        {
            sw = (String)iter.next();
            write32LittleEndian(sw.length(), pData, 0);
            fOut.write(pData);
            fOut.write(sw.getBytes());
            // Each name added to s_Vector is followed by its Integer size, so the second next() of
            // a pass reads the Integer.
            iw = (Integer)iter.next();
            write32LittleEndian(iw.intValue(), pData, 0);
            fOut.write(pData);
        }
        fOut.close();

    }


}
