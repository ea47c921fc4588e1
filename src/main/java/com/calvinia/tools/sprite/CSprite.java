/*
 * Parses a little-endian binary sprite blob into arrays and builds a dom4j XML tree that mirrors
 * the parsed values as it goes. The load method reads a 2-byte version and a 4-byte flag word,
 * then calls LoadModules, LoadFModules, LoadFrames, LoadAFrames and LoadAnims in that fixed order.
 * Each takes the current read offset and returns the offset just past what it consumed, so the
 * call order must match the section order in the blob. They share the root element created in load
 * and the _bs_flags word, which decides whether some optional sections are present.
 */
package com.calvinia.tools.sprite;

import com.calvinia.tools.util.Util;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

    /**
     * Holds the parsed sprite state; document and root stay null until load has run, and every
     * Load* helper appends to root, so none of them can be called on its own before load.
     */
    public class CSprite {

        

        /**
         * These are the values stored in _module_types and written to the XML "type" element, not
         * the raw file bytes: file code 0 maps to MD_IMAGE, 0xff to MD_RECT, 0xfe to MD_FILL_RECT,
         * 0xfd to MD_MARKER, 0xfc to MD_ARC, 0xfb to MD_FILL_ARC, 0xfa to MD_TRIANGLE and 0xf9 to
         * MD_FILL_TRIANGLE.
         */
        static final int MD_IMAGE = 0;
        static final int MD_RECT = 1;
        static final int MD_FILL_RECT = 2;
        static final int MD_ARC = 3;
        static final int MD_FILL_ARC = 4;
        static final int MD_MARKER = 5;
        static final int MD_TRIANGLE = 6;
        static final int MD_FILL_TRIANGLE = 7;

        // flags

        static final int BS_MODULES = 1 << 0;
        static final int BS_MODULES_XY = 1 << 1;
        static final int BS_MODULES_IMG = 1 << 2;
        static final int BS_MODULE_IMAGES_TC_BMP = 1 << 3;
        static final int BS_MODULES_WH_SHORT = 1 << 4;
        /**
         * When set (or when sprite_useBSpriteFlags is false), image modules carry two extra 16-bit
         * values, x and y, in the module record.
         */
        static final int BS_MODULES_XY_SHORT = 1 << 5;
        static final int BS_MODULES_USAGE = 1 << 6;
        
        static final int BS_IMAGE_SIZE_INT = 1 << 7;

        static final int BS_FRAMES = 1 << 8;
        /**
         * The loader tests this only for precomputed collision rects, where it picks a short array
         * over a byte array; each value is still read from a single byte either way.
         */
        static final int BS_FM_OFF_SHORT = 1 << 10;
        static final int BS_NFM_1_BYTE = 1 << 11;
        /**
         * When set, no block of four bytes per frame follows the frame records, so LoadFrames
         * neither reads nor skips it.
         */
        static final int BS_SKIP_FRAME_RC = 1 << 12;
        static final int BS_FRAME_COLL_RC = 1 << 13;
        static final int BS_FM_PALETTE = 1 << 14;
        /**
         * When set, a rect table (a count followed by four bytes per rect) comes before the frame
         * count, and each frame record gains one trailing rect-count byte.
         */
        static final int BS_FRAME_RECTS = 1 << 15;

        static final int BS_ANIMS = 1 << 16;
        static final int BS_NO_AF_START = 1 << 17;
        static final int BS_AF_OFF_SHORT = 1 << 18;
        static final int BS_NAF_1_BYTE = 1 << 19;

        static final int BS_MODULE_IMAGES_FX = 1 << 23;
        static final int BS_MODULE_IMAGES = 1 << 24;

        static final int BS_PNG_CRC = 1 << 25;
        
        static final int BS_KEEP_PAL = 1<<26;
        static final int BS_TRANSP_FIRST = 1<<27;
        static final int BS_TRANSP_LAST = 1<<28;
        
        static final int BS_SINGLE_IMAGE = 1<<29;
        static final int BS_MULTIPLE_IMAGES = 1<<30;
        /**
         * This is bit 31, the sign bit, so any flag word containing it is negative as an int; the
         * (flags & X) != 0 tests used by the loader still work.
         */
        static final int BS_GIF_HEADER = 1<<31;


        /**
         * Preset flag combinations. BS_DEFAULT_MIDP2 and BS_DEFAULT_NOKIA contain identical bits.
         */
        static final int BS_DEFAULT_DOJA =
                BS_MODULES |
                        BS_MODULES_USAGE |
                        BS_FRAMES |
                        BS_ANIMS |
                        BS_MODULE_IMAGES |
                        BS_GIF_HEADER
        ;


        static final int BS_DEFAULT_MIDP2 =
                BS_MODULES |
                        BS_FRAMES |
                        BS_ANIMS |
                        BS_MODULE_IMAGES
        ;

        static final int BS_DEFAULT_NOKIA =
                BS_MODULES |
                        BS_FRAMES |
                        BS_ANIMS |
                        BS_MODULE_IMAGES
        ;

        static final int BS_DEFAULT_MIDP1 =
                BS_MODULES |
                        BS_MODULES_XY |
                        BS_FRAMES |
                        BS_ANIMS
                        ;
        static final int BS_DEFAULT_MIDP1b =
                BS_MODULES |
                        BS_FRAMES |
                        BS_ANIMS |
                        BS_MODULE_IMAGES |
                        BS_PNG_CRC
                        
        ;
        static final int BS_DEFAULT_MIDP1c =
                BS_MODULES |
                        BS_MODULES_XY |
                        BS_FRAMES |
                        BS_ANIMS |
                        BS_SINGLE_IMAGE
                        
        ;

        /****************************************************/
        /*******             MEMBERS                  *******/
        /****************************************************/

        boolean sprite_useMultipleModuleTypes = true;

        /**
         * When false, the flag word is ignored for module positions, and the x,y arrays are always
         * allocated and read for image modules.
         */
        boolean sprite_useBSpriteFlags = true;

        // version number and flags
        int _bs_flags;
        /**
         * Built from two little-endian bytes and cast to short, so values above 0x7fff become
         * negative and the hex log shows the sign-extended int.
         */
        short _bs_version;

        // modules info
        int _nModules;

        /**
         * Allocated only under the same flag condition that makes LoadModules read positions;
         * otherwise these stay null.
         */
        short[] _modules_x_short;       // x position (relative to the sprite's origin)
        short[] _modules_y_short;       // y position (relative to the sprite's origin)
        short[] _modules_w_scaled;      // width of the module
        short[] _modules_h_scaled;      // height of the module
        /**
         * Allocated for every module, but triangle and invalid-type modules read no size, so their
         * entries stay 0.
         */
        short[] _modules_w_short;
        short[] _modules_h_short;

        byte[] _module_types;          // module image code
        /**
         * Filled only for rect, arc and triangle types, from four little-endian bytes, e.g. bytes
         * 00 00 ff 00 give 0x00ff0000.
         */
        int[] _module_colors_int;     // module color (used when no module image)


        byte[] _modules_usage;           // number of frame modules using this module


        // frames info

        byte[] _frames_nfm;              // number of frame modules for each frame
        /**
         * Unsigned 16-bit read truncated to short, so starts above 32767 appear negative.
         */
        short[]  _frames_fm_start;        // start of each frame in the frame-modules structure
        /**
         * Filled only when precomputed frame rects are on and BS_FM_OFF_SHORT is clear; it holds
         * four signed bytes per frame.
         */
        byte[] _frames_rc;
        short[] _frames_rc_short;
        byte[] _frames_col;
        short[] _frames_col_short;

        /**
         * Raw copy of the rect table, four bytes per rect, taken verbatim from the blob with no
         * per-field decoding.
         */
        byte[] _frames_rects;
        short[] _frames_rects_short;
        /**
         * Has nFrames+1 entries holding running totals of the per-frame rect counts, so frame i
         * owns the rects from [i] up to [i+1]; the last entry is the total.
         */
        short[] _frames_rects_start;
        boolean sprite_useFrameRects = true;
        boolean sprite_alwaysBsSkipFrameRc = false;
        /**
         * Selects whether the collision-rect block is kept in arrays or just skipped over.
         */
        boolean sprite_usePrecomputedFrameRect = false;


        // frame-modules info

        byte[] _fmodules;


        /**
         * Read as a signed byte, so ids 128..255 are stored and written to XML as negative
         * numbers.
         */
        byte[] _fmodules_id;        // frame module id
        short[] _fmodules_ox_short;        // frame module x-offset relative to the frame
        short[] _fmodules_oy_short;        // frame module y-offset relative to the frame
        byte[] _fmodules_ox_byte;
        byte[] _fmodules_oy_byte;
        byte[] _fmodules_pal;
        byte[] _fmodules_flags;     // (transformation)

        // animations info

        byte[] _anims_naf;              // number of animation frames for each animation
        short[] _anims_af_start;        // start position of each animation in the animation-frames structure

        byte[] _aframes;

        byte[] _aframes_frame;          // frame id of the animation frame
        byte[] _aframes_time;           // time of the animation frame
        short[] _aframes_ox_short;         // x-offset relative to the animation's first frame reference pixel
        short[] _aframes_oy_short;         // y-offset relative to the animation's first frame reference pixel
        byte[] _aframes_ox_byte;         // x-offset relative to the animation's first frame reference pixel
        byte[] _aframes_oy_byte;         // y-offset relative to the animation's first frame reference pixel
        byte[] _aframes_flags;           // animation frame transformations

        /**
         * Replaced with a new document at the start of each load call, so a second load discards
         * the previous tree.
         */
        public Document document;
        //this is used to build XML from a sprite
        Element root;

        /**
         * Decodes one sprite starting at offset. The two flag parameters are not read here. The
         * layout is version(2), flags(4), then modules, frame-modules, frames, animation frames
         * and animations, all packed back to back.
         */
        public void load(byte[] file, int offset, int pal_flags, int tr_flags)
        {
            try {
                // The document and root are created before the null check, so a null file still
                // leaves a document containing only an empty "sprite" element.
                document = DocumentHelper.createDocument();
                root = document.addElement("sprite");
                
                if (file == null)
                {
                    Util.ASSERT(true, "Cant load sprite, file[] is null");
                    return;
                }
                if(Util.debug)Util.LOG("ASprite.Load(" + file.length + " bytes, "+offset+")..." + this);

                // A single cursor advanced through every section; it is passed to each helper and
                // replaced by the value the helper returns.
                int addr = offset;
                // bs_version
                _bs_version = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                // _bs_version was just read little-endian, e.g. bytes 03 01 give 0x0103.
                if(Util.debug)Util.LOG("bs_version = 0x" + Integer.toHexString(_bs_version));
                (root.addElement("version")).addText(String.valueOf(_bs_version));

                // bs_flags
                _bs_flags = (file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8) + ((file[addr++] & 0xff) << 16) + ((file[addr++] & 0xff) << 24);

                // _bs_flags was assembled from four little-endian bytes, e.g. 01 01 00 00 gives
                // 0x101, which is BS_MODULES|BS_FRAMES. It must be set before the helpers below,
                // because they test it to find optional data.
                if(Util.debug)Util.LOG("bs_flags = 0x" + Integer.toHexString(_bs_flags));
                (root.addElement("flags")).addText(String.valueOf(_bs_flags));
                
                // The order is fixed by the blob layout; reordering these calls would make each
                // section read another section's bytes.
                addr = LoadModules(addr, file);
                addr = LoadFModules(addr, file);
                addr = LoadFrames(addr, file);
                addr = LoadAFrames(addr, file);
                addr = LoadAnims(addr, file);
                
                // This check runs only after every section has been parsed, so it affects only the
                // log and the early return, not what was loaded.
                if( _nModules <= 0 )
                {
                    if(Util.debug)Util.LOG("WARNING: sprite with num modules = " + _nModules);
                    return;
                }

                if(Util.debug)Util.LOG("--- ok");
            }catch(Exception e) {
                // Any exception, such as reading past the end of a truncated blob, stops parsing
                // here; fields and XML filled before the failure remain as they were.
                if(Util.debug)Util.LOG("ASprite.Load()." + e);
                e.printStackTrace();
            }
        }

        /**
         * Reads a 2-byte module count, then one variable-length record per module: a type byte,
         * then optional color, position, size and extra shorts, depending on the type. Byte sizes:
         * an image module is 5 bytes, or 9 with positions; a rect is 9; a marker is 5; an arc is
         * 13; a triangle is 13.
         */
        private int LoadModules(int addr, byte[] file)
        {
            // modules
            _nModules = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

            // The count is cast to short, so a value above 32767 becomes negative and the
            // _nModules>0 test below skips all module parsing.
            if(Util.debug)Util.LOG("nModules = " + _nModules);
            Element modules = root.addElement("modules");
            modules.addElement("number").addText(String.valueOf(_nModules));

            if(_nModules>0)
            {
                // each module's x,y,w,h and image code
                if (!sprite_useBSpriteFlags || ((_bs_flags & BS_MODULES_XY_SHORT) != 0))
                {
                    _modules_x_short = new short[_nModules];
                    _modules_y_short = new short[_nModules];
                }

                _modules_w_short = new short[_nModules];
                _modules_h_short = new short[_nModules];

                // These locals collect arc and triangle extras only inside this method; after
                // return those values survive only in the XML elements.
                int tmpExtraInfoCount = 0;
                int tmpExtraInfoSize = 0;
                short[][] tmpExtraInfo =  null;

                if(sprite_useMultipleModuleTypes)
                {
                    _module_types = new byte[_nModules];
                    _module_colors_int = new int[_nModules];

                }

                
                
                // Declared outside the loop: only the arc and triangle flags are reset for each
                // module. On an invalid type byte, color, position and size keep the previous
                // module's values, and addr is not advanced past the type byte.
                boolean bLoadAModuleColor = false;
                boolean bLoadAModulePosition = false;
                boolean bLoadAModuleSize = false;
                boolean bLoadAModuleArc = false;
                boolean bLoadAModuleTriangle = false;

                for (int i = 0; i < _nModules; i++)
                {
                    Element module = modules.addElement("module");
                    
                    bLoadAModuleArc = false;
                    bLoadAModuleTriangle = false;

                    if(sprite_useMultipleModuleTypes)
                    {
                        // The type byte is peeked and not consumed; each recognised branch
                        // advances addr itself.
                        if ((file[addr] & 0xff) == MD_IMAGE)
                        {
                            addr++;

                            _module_types[i] = MD_IMAGE;

                            bLoadAModuleColor = false;
                            bLoadAModulePosition = true;
                            bLoadAModuleSize = true;
                            (module.addElement("type")).addText(String.valueOf(MD_IMAGE));

                        }
                        else if ((file[addr] & 0xff) == 0xff)
                        {
                            addr++;

                            // Rect and fill rect records carry a 4-byte color and a 4-byte size
                            // but no position.
                            _module_types[i] = MD_RECT;

                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = true;
                            (module.addElement("type")).addText(String.valueOf(MD_RECT));

                        }
                        else if ((file[addr] & 0xff) == 0xfe)
                        {
                            addr++;

                            _module_types[i] = MD_FILL_RECT;

                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = true;
                            (module.addElement("type")).addText(String.valueOf(MD_FILL_RECT));

                        }
                        else if ((file[addr] & 0xff) == 0xfd)
                        {
                            addr++;

                            // Markers carry only a size, with no color or position.
                            _module_types[i] = MD_MARKER;

                            bLoadAModuleColor = false;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = true;
                            (module.addElement("type")).addText(String.valueOf(MD_MARKER));

                        }
                        else if ((file[addr] & 0xff) == 0xfc)
                        {
                            addr++;

                            // Arcs read color and size, then two extra shorts in the arc block
                            // below.
                            _module_types[i] = MD_ARC;

                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = true;
                            bLoadAModuleArc = true;
                            (module.addElement("type")).addText(String.valueOf(MD_ARC));

                        }
                        else if ((file[addr] & 0xff) == 0xfb)
                        {
                            addr++;

                            _module_types[i] = MD_FILL_ARC;

                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = true;
                            bLoadAModuleArc = true;

                            (module.addElement("type")).addText(String.valueOf(MD_FILL_ARC));

                        }
                        else if ((file[addr] & 0xff) == 0xfa)
                        {
                            addr++;

                            _module_types[i] = MD_TRIANGLE;

                            // Triangles have no width or height; their geometry comes from four
                            // extra shorts read in the triangle block below.
                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = false;
                            bLoadAModuleTriangle = true;


                            (module.addElement("type")).addText(String.valueOf(MD_TRIANGLE));

                        }
                        else if ((file[addr] & 0xff) == 0xf9)
                        {
                            addr++;

                            _module_types[i] = MD_FILL_TRIANGLE;

                            bLoadAModuleColor = true;
                            bLoadAModulePosition = false;
                            bLoadAModuleSize = false;
                            bLoadAModuleTriangle = true;


                            (module.addElement("type")).addText(String.valueOf(MD_FILL_TRIANGLE));

                        }
                        else
                        {
                            Util.ERR("Invalid module type : " + (file[addr] & 0xFF) + "   module #" + i);
                            (module.addElement("type")).addText(String.valueOf(-1));

                        }
                    }
                    else
                    {
                        // Without multiple module types, only code 0 is accepted, and
                        // _module_types is not allocated or written.
                        if ((file[addr] & 0xff) == MD_IMAGE)
                        {
                            addr++;

                            bLoadAModuleColor = false;
                            bLoadAModulePosition = true;
                            bLoadAModuleSize = true;
                            (module.addElement("type")).addText(String.valueOf(MD_IMAGE));

                        }
                        else
                        {
                            Util.ERR("Invalid module type : " + (file[addr] & 0xFF) + "   module #" + i);
                            (module.addElement("type")).addText(String.valueOf(-1));

                        }
                    }

                    // module color
                    if (sprite_useMultipleModuleTypes && bLoadAModuleColor)
                    {
                        // The four reads are evaluated left to right in Java, so the first byte is
                        // the lowest.
                        _module_colors_int[i] = (file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8) + ((file[addr++] & 0xff) << 16) + ((file[addr++] & 0xff) << 24);
                        (module.addElement("color")).addText(String.valueOf(_module_colors_int[i]));

                    }

                    // module best position
                    if (bLoadAModulePosition && (!sprite_useBSpriteFlags || ((_bs_flags & BS_MODULES_XY_SHORT) != 0)))
                    {
                        // Position is read only for image modules, and only under the same flag
                        // test used when allocating these arrays, so the arrays are never null
                        // here.
                        _modules_x_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                        _modules_y_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                        (module.addElement("x")).addText(String.valueOf(_modules_x_short[i]));
                        (module.addElement("y")).addText(String.valueOf(_modules_y_short[i]));
                    }



                    // module width and height
                    if (bLoadAModuleSize)
                    {
                        // Width and height are each two little-endian bytes, e.g. 20 00 10 00
                        // gives w=32, h=16.
                        _modules_w_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                        _modules_h_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                        (module.addElement("w")).addText(String.valueOf(_modules_w_short[i]));
                        (module.addElement("h")).addText(String.valueOf(_modules_h_short[i]));
                    }
                    if(sprite_useMultipleModuleTypes)
                    {
                        if (bLoadAModuleArc)
                        {
                            // Created lazily, sized for all modules, with a row filled only for
                            // arc and triangle modules.
                            if (tmpExtraInfo == null)
                            {
                                tmpExtraInfo = new short[_nModules][];
                            }
                            short[] aShort = new short[2];

                            // Arc extras are two signed 16-bit values, 4 bytes in all, read after
                            // the size.
                            aShort[0] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                            aShort[1] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                            tmpExtraInfo[i] = aShort;
                            tmpExtraInfoCount ++;
                            tmpExtraInfoSize += 2;

                            (module.addElement("extrainfo0")).addText(String.valueOf(aShort[0]));
                            (module.addElement("extrainfo1")).addText(String.valueOf(aShort[1]));
                        }

                        if (bLoadAModuleTriangle)
                        {
                            if (tmpExtraInfo == null)
                            {
                                tmpExtraInfo = new short[_nModules][];
                            }

                            short[] aShort = new short[4];
                            // Triangle extras are four signed 16-bit values, 8 bytes in all, and
                            // take the place of the size that other types carry.
                            aShort[0] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                            aShort[1] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                            aShort[2] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                            aShort[3] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                            tmpExtraInfo[i] = aShort;
                            tmpExtraInfoCount ++;
                            tmpExtraInfoSize += 4;

                            (module.addElement("extrainfo0")).addText(String.valueOf(aShort[0]));
                            (module.addElement("extrainfo1")).addText(String.valueOf(aShort[1]));
                            (module.addElement("extrainfo2")).addText(String.valueOf(aShort[2]));
                            (module.addElement("extrainfo3")).addText(String.valueOf(aShort[3]));
                        }
                    }
                }


            }

            return addr;
        }

        /**
         * Reads a 2-byte count, then fixed 6-byte records: an id byte, a 16-bit x offset, a 16-bit
         * y offset and a flags byte. For example, 3 frame-modules take 2 + 18 = 20 bytes.
         */
        private int LoadFModules(int addr, byte[] file)
        {
            // frame-modules
            int nFModules = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
            if(Util.debug)Util.LOG("nFModules = " + nFModules);
            Element fmodules = root.addElement("fmodules");
            fmodules.addElement("number").addText(String.valueOf(nFModules));
            if( nFModules>0 )
            {
                _fmodules_id = new byte[nFModules];
                _fmodules_ox_short = new short[nFModules];
                _fmodules_oy_short = new short[nFModules];

                _fmodules_flags = new byte[nFModules];

                for (int i = 0; i < nFModules; i++)
                {
                    Element fmodule = fmodules.addElement("fmodule");
                    _fmodules_id[i] = file[addr++];
                    (fmodule.addElement("id")).addText(String.valueOf(_fmodules_id[i]));

                    // Offsets are signed 16-bit, so bytes ff ff give -1.
                    _fmodules_ox_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                    _fmodules_oy_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                    (fmodule.addElement("ox")).addText(String.valueOf(_fmodules_ox_short[i]));
                    (fmodule.addElement("oy")).addText(String.valueOf(_fmodules_oy_short[i]));

                    // Flags are kept as a signed byte; values with bit 7 set are written to XML as
                    // negative.
                    _fmodules_flags[i] = file[addr++];
                    (fmodule.addElement("flags")).addText(String.valueOf(_fmodules_flags[i]));

                }


            }

            return addr;

        }

        /**
         * Reads the optional rect table, then the frame count and the frame records (3 bytes each,
         * or 4 with rects), then the optional collision-rect block of four bytes per frame.
         */
        private int LoadFrames(int addr, byte[] file)
        {
            if (sprite_useFrameRects && ((_bs_flags & BS_FRAME_RECTS) != 0))
            {
                // Each rect takes four bytes, e.g. nRects=3 means 12 bytes are copied and addr
                // moves by 12.
                int nRects = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                _frames_rects = new byte[(nRects << 2)];

                System.arraycopy(file, addr, _frames_rects, 0, (nRects << 2));
                addr += (nRects << 2);
            }

            // frames
            int nFrames = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

            // addr-2 points back at the start of the count just read.
            if(Util.debug)Util.LOG("nFrames = " + nFrames + "    @ offset " + (addr-2));
            Element frames = root.addElement("frames");
            frames.addElement("number").addText(String.valueOf(nFrames));
            if( nFrames>0 )
            {
                _frames_nfm = new byte[nFrames];
                _frames_fm_start = new short[nFrames];


                if (sprite_useFrameRects && ((_bs_flags & BS_FRAME_RECTS) != 0))
                {
                    // One extra slot so the end of the last frame's range can be stored after the
                    // loop.
                    _frames_rects_start = new short[nFrames+1];
                }

                short frames_rects_offset = 0;
                for (int i = 0; i < nFrames; i++)
                {
                    Element frame = frames.addElement("frame");
                    if(Util.debug)Util.LOG("    " + i + "    @ offset " + addr);
                    // A signed byte, so frame-module counts above 127 are stored as negative.
                    _frames_nfm[i] = file[addr++];
                    (frame.addElement("number")).addText(String.valueOf(_frames_nfm[i]));

                    _frames_fm_start[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                    (frame.addElement("fmstart")).addText(String.valueOf(_frames_fm_start[i]));

                    if (sprite_useFrameRects && ((_bs_flags & BS_FRAME_RECTS) != 0))
                    {
                        if ((_bs_flags & BS_FRAME_RECTS) != 0)
                        {

                            _frames_rects_start[i] = frames_rects_offset;
                            // The rect count byte is signed. Per-frame counts 2, 0 and 3 give
                            // starts 0, 2 and 2, then a final total of 5.
                            frames_rects_offset += (file[addr++]);

                            (frame.addElement("rectstart")).addText(String.valueOf(_frames_rects_start[i]));

                        }
                    }
                }
                if (sprite_useFrameRects && ((_bs_flags & BS_FRAME_RECTS) != 0))
                {
                    // Closes the last frame's range with the running total.
                    _frames_rects_start[_frames_rects_start.length - 1] = frames_rects_offset;
                }


                // frame collision rects
                if (!sprite_alwaysBsSkipFrameRc && ((_bs_flags & BS_SKIP_FRAME_RC) == 0))
                {
                    if (!sprite_usePrecomputedFrameRect)
                    {
                        // Collision rects are present but not kept; the cursor steps over 4 bytes
                        // per frame, e.g. 10 frames skip 40 bytes.
                        addr += (nFrames << 2);
                    }
                    else
                    {

                        int nFrames4 = nFrames << 2;
                        // Only the destination type changes: the byte array keeps signed values,
                        // and the short array keeps the same byte masked to 0..255.
                        if ((_bs_flags & BS_FM_OFF_SHORT) == 0)
                        {
                            _frames_rc = new byte[nFrames4];

                            for (int i = 0; i < nFrames4; i++)
                            {
                                _frames_rc[i] = file[addr++];
                            }
                        }
                        else
                        {
                            _frames_rc_short = new short[nFrames4];

                            for (int i = 0; i < nFrames4; i++)
                            {
                                _frames_rc_short[i] = (short) (file[addr++] & 0xff);
                            }
                        }
                    }
                }


            }
            return addr;
        }


        /**
         * Reads a 2-byte count, then fixed 7-byte records: a frame byte, a time byte, a 16-bit x
         * offset, a 16-bit y offset and a flags byte.
         */
        private int LoadAFrames(int addr, byte[] file)
        {
            // animation-frames
            int nAFrames = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

            if(Util.debug)Util.LOG("nAFrames = " + nAFrames);
            Element aframes = root.addElement("aframes");
            aframes.addElement("number").addText(String.valueOf(nAFrames));
            if( nAFrames>0 )
            {
                _aframes_frame = new byte[nAFrames];
                _aframes_time = new byte[nAFrames];
                _aframes_ox_short = new short[nAFrames];
                _aframes_oy_short = new short[nAFrames];
                _aframes_flags = new byte[nAFrames];

                for (int i = 0; i < nAFrames; i++)
                {
                    Element aframe = aframes.addElement("aframe");
                    // The frame id and time are signed bytes, so values above 127 are stored and
                    // written as negative.
                    _aframes_frame[i] = file[addr++];
                    _aframes_time[i] = file[addr++];

                    (aframe.addElement("frame")).addText(String.valueOf(_aframes_frame[i]));
                    (aframe.addElement("time")).addText(String.valueOf(_aframes_time[i]));

                    // Offsets are signed 16-bit little-endian values.
                    _aframes_ox_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                    _aframes_oy_short[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));

                    (aframe.addElement("ox")).addText(String.valueOf(_aframes_ox_short[i]));
                    (aframe.addElement("oy")).addText(String.valueOf(_aframes_oy_short[i]));

                    _aframes_flags[i] = file[addr++];

                    (aframe.addElement("flags")).addText(String.valueOf(_aframes_flags[i]));

                }


            }
            return addr;

        }

        /**
         * Reads a 2-byte count, then 3-byte records: a count byte for animation frames and a
         * 16-bit start index into the animation-frame list. The returned offset marks the end of
         * the sprite data, but load does not use it.
         */
        private int LoadAnims(int addr, byte[] file)
        {
            // animations
            int nAnims = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
            if(Util.debug)Util.LOG("nAnims = " + nAnims);
            Element anims = root.addElement("anims");
            anims.addElement("number").addText(String.valueOf(nAnims));
            if( nAnims>0 )
            {
                _anims_naf = new byte[nAnims];
                _anims_af_start = new short[nAnims];

                for (int i = 0; i < nAnims; i++)
                {
                    Element anim = anims.addElement("anim");
                    // A signed byte, so more than 127 animation frames are stored as a negative
                    // count.
                    _anims_naf[i] = file[addr++];
                    (anim.addElement("number")).addText(String.valueOf(_anims_naf[i]));

                    _anims_af_start[i] = (short) ((file[addr++] & 0xff) + ((file[addr++] & 0xff) << 8));
                    (anim.addElement("afstart")).addText(String.valueOf(_anims_af_start[i]));
                }

            }

            return addr;

        }


    }
