/*
 * Converts each sprite directory under the -i directory. Its aniConfig.aef is read as XML from the
 * <Animation> element on, parsed with dom4j and written as a modules.sprite text file in the same
 * directory. exec sets inDir, parse lists the directories, and export writes the IMAGE, MODULES,
 * FRAME and ANIM sections in that order. Module, frame and action IDs are offset by 0x1000, 0x2000
 * and 0x3000, and the same offsets are used where frames refer to modules and actions refer to
 * frames, so each reference matches a written ID.
 */
package com.calvinia.tools.util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * Converts the aniConfig.aef file of every sub-directory into a modules.sprite text file.
 */
public class ExportCatSprite extends AExport
{
  /**
   * Reassigned for each directory by export and closed at the end of it.
   */
  FileWriter spriteFile;

  @Override
  void exec(String[] args) throws Exception
  {
    // Only -i is read; a trailing "/" is added so the directory can be joined with names
    // directly.
    for (int i = 0; i < args.length; i++) 
    {
      if (args[i].compareToIgnoreCase("-i") == 0 && i + 1 < args.length) 
      {
            // E.g. "-i sprites" becomes "sprites/"; without -i, inDir keeps the inherited "./".
            inDir = args[i+1];

            if(!inDir.endsWith("/"))
                inDir += "/";
            i ++;
      }
      
    }

    if( inDir != null )
            parse(inDir);
    else
        Util.ERR("no data file to parse");

  }

  void export(final File dir) throws Exception
  {
    Util.LOG(dir.getAbsolutePath());
            File aniFile = new File(dir.getAbsolutePath()+"/aniConfig.aef");
            spriteFile = new FileWriter(dir.getAbsolutePath()+"/modules.sprite");
            spriteFile.write("{\n	VERSION 0001\n");
            
            String content = getFileAsString(aniFile);
            // Drops any text before <Animation>, such as an XML declaration; the file must contain
            // that tag.
            content = content.substring(content.indexOf("<Animation>"));
            Document doc = DocumentHelper.parseText(content);
            Element root = doc.getRootElement();
            
            
            
            int length = 0;
            int sublength = 0;
            List<Element> images = root.element("Images").elements();
            length = images.size();
            Element image = null;
            for(int i=0;i<length;i++){
                image = images.get(i);
                // The decimal ID is written in lowercase hex after "0x000", so ID 10 gives 0x000a
                // and ID 20 gives 0x00014; FilePath is prefixed with ".\".
                spriteFile.write("	IMAGE 0x000" + Integer.toHexString(Integer.parseInt(image.attributeValue("ID")))+ " \".\\"+image.attributeValue("FilePath")+"\" TRANSP 0x00FF00FF\n\n");
            }
            
            
            List<Element> modules = root.element("Modules").elements();
            length = modules.size();
            spriteFile.write("	MODULES\n	{\n");
            Element module = null;
            for(int i=0;i<length;i++){
                module = modules.get(i);
                // Module ID 10 becomes 0x100A, uppercased; ImageID, x, y, w, h and desc are copied
                // as text.
                int id = (0x1000+Integer.parseInt(module.attributeValue("ID")));
                spriteFile.write("		MD	0x"+Integer.toHexString(id).toUpperCase()+"	MD_IMAGE	"
                                                +module.attributeValue("ImageID")+"	"
                                                +module.attributeValue("x")+"	"
                                                +module.attributeValue("y")+"	"
                                                +module.attributeValue("w")+"	"
                                                +module.attributeValue("h")+"	\""
                                                +module.attributeValue("desc")+"\"\n");
            }
            spriteFile.write("	}\n\n");
            
            
            
            List<Element> frames = root.element("Frames").elements();
            length = frames.size();
            Element frame = null;
            for(int i=0;i<length;i++){
                frame = frames.get(i);
		// Frame ID 3 is written as 0x2003.
		int id = (0x2000+Integer.parseInt(frame.attributeValue("ID")));
                spriteFile.write("	FRAME \"\"\n	{\n");
                // modules now holds this frame's Module children; their ID refers to a module, so
                // it gets the same 0x1000 offset as in MODULES.
                modules = frame.elements("Module");
                sublength = modules.size();
                spriteFile.write("		0x"+Integer.toHexString(id).toUpperCase()+"\n");
                for(int j=0;j<sublength;j++){
                    module = modules.get(j);
                    int mid = (0x1000+Integer.parseInt(module.attributeValue("ID")));
                    spriteFile.write("		FM	0x"+Integer.toHexString(mid).toUpperCase()+"	"
                                                    +module.attributeValue("InFrameX")+"	"
                                                    +module.attributeValue("InFrameY")+"\n");
                }
                spriteFile.write("	}\n\n");
            }
            
            
            
            List<Element> anims = root.element("Actions").elements();
            length = anims.size();
            Element anim = null;
            for(int i=0;i<length;i++){
                anim = anims.get(i);
                int id = (0x3000+Integer.parseInt(anim.attributeValue("ID")));
                spriteFile.write("	ANIM \"\"\n	{\n");
                // frames now holds this action's Frame children, whose IDs get the 0x2000 frame
                // offset; ReplayTimes is multiplied by 3, so 2 becomes 6, followed by two zero
                // columns.
                frames = anim.elements("Frame");
                sublength = frames.size();
                spriteFile.write("		0x"+Integer.toHexString(id).toUpperCase()+"\n");
                for(int j=0;j<sublength;j++){
                    frame = frames.get(j);
                    int fid = (0x2000+Integer.parseInt(frame.attributeValue("ID")));
                    spriteFile.write("		AF	0x"+Integer.toHexString(fid).toUpperCase()+"	"
                                                                    +(Integer.parseInt(frame.attributeValue("ReplayTimes"))*3)+"	0	0\n");
                }
                spriteFile.write("	}\n\n");
            }
            
            
            
            spriteFile.write("	SPRITE_END\n}");
            
            spriteFile.flush();
            spriteFile.close();
  }

  @Override
  void parse(String filename) throws Exception
  {
    Util.LOG(filename);

    File file = new File(filename);
    // entries without an extension are treated as sprite directories
    File[] dirs = file.listFiles(new FilenameFilter()
      {
          @Override
          public boolean accept(File dir, String name) 
          {
              // Any name without a dot, plain files included, goes to export; names such as "a.b"
              // are skipped.
              if(name.indexOf(".") == -1 ) return true;
              return false; 
          } 
      });
    for (File dir : dirs) 
    {
      export(dir);
    }
  }


  /**
   * Unlike the inherited version, it also turns "/" into "_", writes nb as a quoted String and
   * appends comment after "//"; openFile must have opened fd_java and fd_as first.
   */
  void defineString(String id, String nb, String comment)  throws Exception
  {
    id = id.replaceAll(" ", "_");
    id = id.replaceAll("/", "_");
    id = id.replaceAll("-", "_");
 
    fd_java.write("	public final static String "+ id + " 			= \""+ nb +"\";//"+comment+"\n");
    fd_as.write("		public static const "+ id + ":String 			= \""+ nb +"\";//"+comment+"\n");
  }

}
