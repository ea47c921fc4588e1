/*
 * Base for command-line exporters: main picks a subclass by its simple class name and runs it with
 * the remaining arguments. Subclasses implement exec and parse. openFile, defineString and
 * closeFile must run in that order, because they share the static writers fd_java and fd_as, which
 * openFile creates and closeFile closes. The static helpers read files as text or bytes and strip
 * comments, brace blocks, marked content or substrings out of source text.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public abstract class AExport
{
  /**
   * Output directory used by openFile, which replaces it with its own directory part, so "./"
   * stays "./".
   */
  String headerDir = "./";
  String inDir = "./";
  String encoding = "UTF-8";
  String packageDir = "";

  
  /**
   * Static, so every instance shares them and the last openFile call decides where defineString
   * writes.
   */
  static FileWriter fd_java;
  static FileWriter fd_as;  
  
  abstract void parse(String filename) throws Exception;
  abstract void exec(String[] args) throws Exception;

  /**
   * args[0] is the simple name of the exporter class in this package; the remaining arguments go
   * to its exec.
   */
  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      Util.LOG("usage: java com.calvinia.tools.util.AExport <exporter class> <arguments>");
      return;
    }
    try
    {
      // The class must be in this package, extend AExport and have a no-argument constructor; e.g.
      // "ExportCatSprite -i data" runs ExportCatSprite.exec with ["-i", "data"]. Any failure, an
      // unknown name included, is only logged.
      AExport m = (AExport) Class.forName("com.calvinia.tools.util." + args[0]).getDeclaredConstructor().newInstance();
      m.exec(Arrays.copyOfRange(args, 1, args.length));
    }
    catch (Exception e)
    {
      Util.LOG("error while executing :" + e);
    }
  }

  void openFile(String filename)  throws Exception
  {
      // E.g. headerDir "out/x" with filename "Ids" produces out/Ids.java and out/Ids.as.
      headerDir = getFilePath (headerDir);
      fd_java = new FileWriter(headerDir + filename + ".java");
      fd_as = new FileWriter(headerDir + filename + ".as");
      
    fd_java.write("interface "+ filename + " \n");
    fd_java.write("{\n");
    fd_as.write("package "+ packageDir + "\n");
    fd_as.write("{\n");
    fd_as.write("\tpublic class "+ filename + "\n");
    fd_as.write("\t{\n");
      
  }
  /**
   * Ends the blocks opened by openFile and closes both writers, so more defineString calls need a
   * new openFile first.
   */
  void closeFile()  throws Exception
  {
      
    fd_java.write("};\n");
    fd_as.write("\t}\n");
    fd_as.write("}\n");
    fd_java.close();
    fd_as.close();
  }

  /**
   * Spaces and hyphens in id become underscores, so "max-hp value" is written as max_hp_value; nb
   * is copied as text.
   */
  void defineString(String id, String nb)  throws Exception
  {
      id = id.replaceAll(" ", "_");
      id = id.replaceAll("-", "_");
      fd_java.write("	public final static int "+ id + " \t\t\t= " + nb + ";\n");
      fd_as.write("		public static const "+ id + ":int \t\t\t= " + nb + ";\n");
  }



  // Returns the directory part of the path, including the trailing separator
  String getFilePath(String filename)  throws Exception
  {
    int i;
    String newFilename;
    // A backslash is checked first, so "a/b\c.txt" gives "a/b\"; with no separator at all the
    // result is "./".
    if( ( i= filename.lastIndexOf('\\')) != -1 )
    {
      return filename.substring(0, i) + "\\";
    }
    else
    if( (i= filename.lastIndexOf('/')) != -1 )
    {
      newFilename = filename.substring(0, i)+ "/";
      newFilename = newFilename.replace("\\", "/");
      return newFilename;
    }
    else
    {
      newFilename = "./";
    }

    return newFilename;
  }

  /**
   * Decodes with the platform default charset; every line gets a "\n", so "\r\n" endings come back
   * as "\n".
   */
  static String getFileAsString(String filename)  throws Exception
  {
    FileReader reader = new FileReader(filename);
    BufferedReader in = new BufferedReader(reader);

    StringBuffer filebuffer = new StringBuffer();

    while (in.ready() ) 
    {
      filebuffer.append(in.readLine());
      filebuffer.append("\n");
    }

    in.close();
    return filebuffer.toString();
  }
  /**
   * Same as the String overload, but decodes as UTF-8.
   */
  static String getFileAsString(File file)  throws Exception
  {
    InputStreamReader reader = new InputStreamReader(new FileInputStream(file),"UTF-8");
    BufferedReader in = new BufferedReader(reader);

    StringBuffer filebuffer = new StringBuffer();

    while (in.ready() ) 
    {
      filebuffer.append(in.readLine());
      filebuffer.append("\n");
    }

    in.close();
    return filebuffer.toString();
  }

   static byte[] getFileAsBinary(File file) throws Exception
  {
    int filesize;
    InputStream in = new FileInputStream(file);
    // The buffer is sized from available() and filled by one read; a short read is reported
    // through Util.ERR, but the buffer is still returned.
    filesize = in.available();
    byte buff[] = new byte[filesize];
    int readsize = in.read(buff, 0, filesize);
    if( readsize != filesize)
        Util.ERR("file not read full!!!!!!");

    in.close();
    return buff;
  }
  
  static String removeComment(String stin)  throws Exception
  {
    int idx;
    for( ;(idx = stin.indexOf("//")) >= 0 ;)
    {
      stin = stin.substring(0, idx) + stin.substring(stin.indexOf("\n", idx),stin.length());
    }

    
    for( ;(idx = stin.indexOf("/*")) >= 0 ;)
    {
      stin = stin.substring(0, idx) + stin.substring(stin.indexOf("*/", idx)).substring(2);
    }

    return stin;
    
  }
  /**
   * "x{y}z" becomes "xz"; braces are not matched by depth, so "a{b{c}d}e" becomes "ad}e".
   */
  static String removeContent(String stin)  throws Exception
  {
    int idx;
    for( ;(idx = stin.indexOf("{")) >= 0 ;)
    {
      stin = stin.substring(0, idx) + stin.substring(stin.indexOf("}", idx)+1,stin.length());
    }

    return stin;
    
  }
  /**
   * Content starts one character after the mark, so marks are single characters; e.g. mark "\"" on
   * "x \"b\" y \"d\"" gives ["b ", "d "].
   */
  static String[] getContent(String stin, String mark)  throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    int idx;
    
    for( ;(idx = stin.indexOf(mark)) >= 0 ;)
    {
      buffer.append(stin.substring(idx+1, stin.indexOf(mark, idx+1)));
      buffer.append(" ;");

      if( (idx=stin.indexOf(mark, idx+1)) >=0 )
        stin = stin.substring(idx+1);
    }

    return buffer.toString().split(";");
    
  }

  
  /**
   * Loops until no match is left, so "aabb" without "ab" goes to "ab" and then "".
   */
  static  String removeString(String in, String remove)  throws Exception
  {
    int idx, len;

    len = remove.length();
    
    for( ;(idx = in.indexOf(remove)) >= 0 ; )
    {
      // substring(start,end) covers [start,end)
      in = in.substring(0, idx) + in.substring(idx +len, in.length() );
    }
    
    return in;
  }

  /**
   * Repeats until src is gone: "aaa" with "aa"→"a" becomes "aa", then "a".
   */
  static String insteadString(String in, String src, String instead)  throws Exception
  {
    for( ;in.indexOf(src) >= 0 ;)
    {
      in = in.replace(src, instead );
    }
    
    return in;
    
  }
}
