/*
 * Reads a word-based configuration file, loads the listed input files (LZMA-compressing some with
 * an external tool) and writes each package as a folder of numbered data files, plus a MIME table
 * file named 0. exec reads the command-line directories and the configuration path. parse then
 * opens the log and header writers and tokenizes the configuration with getWord, handing mime and
 * package blocks to Mime.parse and Package.parse. Each block parser returns the word that ended
 * its block, so the caller can dispatch it. The MIME table is written first, then every package in
 * configuration order, and each write adds constants to the generated DATA.as class. Directories,
 * the MIME table and the writers are static state shared by all steps, so fileOpen must run before
 * any package is written.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

/*
 * this exe is used mainly on windows system to pack all binary data
 *
 * it generate the following :
**       output directory, which is the reprensation of how the data are packaged
**                  (lowest level is the file)
**       header-src (DATA.as, optionally DATA.hpp) containing a list of all the data packaged
**                  (package, id)
**
**  conFiguration file :  that file describe how to organize the different data into packages.
*/
class PackFolder
{
	/**
	 * Receives the MIME package name and then its byte length from Mime.pack.
	 */
	static Vector s_Vector							=	new Vector();
	static final boolean bigEndian					=	false;

	static void LOG(String str)
		{
			System.out.println(str);
		}

	static void ERR(String str)
		{
			System.err.println("ERROR :: "+str);
		}


	/**
	 * Stores val most significant byte first: 0x12345678 at ofs becomes 12 34 56 78.
	 */
	static void write32BigEndian(int val,final byte[] array,int ofs) throws Exception
		{
			array[ofs+0]=(byte)((val>>24)&0xff);
			array[ofs+1]=(byte)((val>>16)&0xff);
			array[ofs+2]=(byte)((val>>8)&0xff);
			array[ofs+3]=(byte)((val)&0xff);
		}
	static void write16BigEndian(int val,final byte[] array,int ofs) throws Exception
		{
			array[ofs+0]=(byte)((val>>8)&0xff);
			array[ofs+1]=(byte)((val)&0xff);
		}
	/**
	 * Stores val least significant byte first: 0x12345678 becomes 78 56 34 12; the 16-bit variant
	 * keeps only the low two bytes, so 0x12345 becomes 45 23.
	 */
	static void write32LittleEndian(int val,final byte[] array,int ofs) throws Exception
		{
			array[ofs+0]=(byte)((val)&0xff);
			array[ofs+1]=(byte)((val>>8)&0xff);
			array[ofs+2]=(byte)((val>>16)&0xff);
			array[ofs+3]=(byte)((val>>24)&0xff);
		}
	static void write16LittleEndian(int val,final byte[] array,int ofs) throws Exception
		{
			array[ofs+0]=(byte)((val)&0xff);
			array[ofs+1]=(byte)((val>>8)&0xff);
		}
	static void write32(int val,final byte[] array,int ofs) throws Exception	
		{
			// data is always written little endian
			write32LittleEndian(val,array,ofs);
		}
	static void write16(int val,final byte[] array,int ofs) throws Exception	
		{
			// data is always written little endian
			write16LittleEndian(val,array,ofs);
		}

	
	/**
	 * Holds the MIME table as static arrays indexed by type number: ext[i] is a filename suffix
	 * and type[i] the UTF-8 bytes of the type string, with nbOfType slots filled.
	 */
	static class Mime
		{
			static final int MAX_NB_OF_TYPE	=	255;

			static String[] ext			=	new String[MAX_NB_OF_TYPE];
			static byte[][] type		=	new byte[MAX_NB_OF_TYPE][];
			static int			 nbOfType		=	0;
			
			static String strExtension = "extension".toLowerCase();
			static String strType = "type".toLowerCase();
			
			static byte[] data;

			
			//----------------------------------------------------------------------------------
			static String parse(BufferedReader in) throws Exception
			{
				// Reads one mime block: extension and type words fill slot nbOfType, a repeated
				// keyword overwrites the earlier value, and the first other word ends the block
				// and is returned for the caller to dispatch.
				String s=null;
				while(in.ready())
				{
					s=PackFolder.getWord(in);
					if (s.equals(strExtension))	{	ext[nbOfType]=PackFolder.getWord(in);	}
					else if (s.equals(strType))	{	s=PackFolder.getWord(in);type[nbOfType]=s.getBytes("UTF-8");	}
					else break;
				}

				// Every call adds one slot, even if the block had neither keyword; reaching 255
				// stops the program, so at most 254 types exist and their count fits the single
				// count byte that pack writes.
				nbOfType++;
				if (nbOfType>=MAX_NB_OF_TYPE)	
				{
					PackFolder.ERR("fatal error: too may mime type defined");
					System.exit(1);
				}
				return s;
			}
			//----------------------------------------------------------------------------------
			static int getMime(String filename)
			{
				// Returns the first index whose extension ends the lower-cased filename, or
				// nbOfType when there is no filename or no match; with ext[0] = "png", "Hero.PNG"
				// gives 0. Suffixes are compared without a dot, so an extension "ng" would match
				// it too, and earlier entries win.
				if (filename==null)	return	nbOfType;

				for (int i=0;i<nbOfType;++i)
				{
					if (filename.toLowerCase().endsWith(ext[i]))
						return i;
				}
				return nbOfType;
			}
			//----------------------------------------------------------------------------------
			static void pack(String path,String str) throws Exception
			{
				// Writes the table as one count byte followed, for each type, by a length byte and
				// that many UTF-8 bytes, to path plus the upper-cased name, and records
				// PACK_MIME_TYPE in the header.
				PackFolder.fileLog("\nnew pack : "+str+" (MIME type)");
				PackFolder.fileNewPackage("MIME_TYPE",str);
				
				PackFolder.s_Vector.add(str);
				
				// Only the file name is upper-cased, not the directory part.
				str=path+str.toUpperCase();
				int size=0;
				// A type of 254 bytes or more stops the program before anything is written; each
				// type costs one length byte plus its bytes. With "image/png" (9 bytes) and
				// "text/plain" (10 bytes) size reaches 21, and the count byte added next makes 22.
				for (int i=0;i<nbOfType;++i) {if (type[i].length>=254)	{PackFolder.ERR("fatal error: must increase size to store length of each mime type");System.exit(1);} ++size; size+=type[i].length;}
				++size;
				data=new byte[size];
				int pos=0;
				data[pos++]=(byte)(nbOfType&0xFF);
				for (int i=0;i<nbOfType;++i)
				{
					PackFolder.fileLog("    mime : "+i);
					PackFolder.fileLog("        extension: "+ext[i]);
					PackFolder.fileLog("        type     : "+getMimeForValue(i));
					// format is :  length of string - string
					if (type[i].length>0xFF) {PackFolder.ERR("fatal error, MIME type lenght is too big"); System.exit(1);	}
					data[pos++]=(byte)(type[i].length&0xFF);
					System.arraycopy(type[i],0,data,pos,type[i].length);// copy the string
					pos+=type[i].length;
				}

				FileOutputStream fd_dataOut=null;
				// An open failure is caught and turned into the null check below, which ends the
				// program.
				try	{	fd_dataOut=new FileOutputStream(str);	}
				catch (Exception e)	{}
				if (fd_dataOut==null) {PackFolder.ERR("fatal error, cannot create output file for mime type :"+str);System.exit(1);}

				fd_dataOut.write(data);
				fd_dataOut.close();

				//------------------------------------------
				PackFolder.s_Vector.add(new Integer(data.length));
			}
			//----------------------------------------------------------------------------------
			static String getMimeForValue(int value)
			{
				// Values at or above nbOfType, including the no-match result of getMime, give
				// "unknown".
				if (value>=nbOfType) return	"unknown";

				return new String(type[value]);
			}
		}



	
	
	/**
	 * One configured package: a display name for header constants, an output folder name, and
	 * FFile entries in configuration order, whose positions become their numeric ids.
	 */
	class Package
		{
			String			name;				// package name 
			String			packfileName;		// package filename
			Vector			fileList;			// file to pack

			class FFile
			{
				String 			id;				// id of the file in the package
				String 			filename;		// filename 
				int	compression;	// COMPRESS_NONE, COMPRESS_LZMA, ...

				final int	COMPRESS_NONE=0;
				final int	COMPRESS_LZMA=1;

				final String strLZMA = "lzma".toLowerCase();

				/**
				 * Bytes written to the package; after load it is never null, and it is empty for
				 * dummy entries.
				 */
				byte[]				fileData;		// if compressed : this is the coded data

				/**
				 * Index from Mime.getMime, set by load; -1 until then.
				 */
				int mimeType;					// mime type

				FFile (String	_id)
				{
					id				=_id;
					compression		=COMPRESS_NONE;
					mimeType		=-1;
					fileData=null;
				}
				
				
				String strFile=	"file".toLowerCase();
				String strCompression=	"compress".toLowerCase();

				/**
				 * Reads the words after an id: file names an uncompressed source and compress a
				 * source to be LZMA-packed; if both appear the later one wins. Words come
				 * lower-cased from getWord, so filenames are lower-cased too. The first other word
				 * is returned to Package.parse.
				 */
				String parse(BufferedReader in) throws Exception
				{
					String	s=null;
					while(in.ready())
					{
						s=PackFolder.getWord(in);
						if (s.equals(strFile))	{filename		=PackFolder.getWord(in);compression	=COMPRESS_NONE;}
						else if (s.equals(strCompression))	{filename=PackFolder.getWord(in);compression=COMPRESS_LZMA;}
						else break;
					}
					return s;
				}

				//---------------------------------------------------------------------------
				void load() throws Exception
				{
					//------- get MIME type
					mimeType = PackFolder.Mime.getMime(filename);

					//------------ load the data
					fileData=null;

					// An entry with no file keyword or the filename dummy gets zero bytes but
					// still takes a slot and an id.
					if (filename==null || filename.equalsIgnoreCase("dummy"))	{fileData=new byte[0];return;}

					String fullFileName=PackFolder.inDir+"/"+filename;
					
//----------------------------------------------------------------------------
// compress using LZMA
//----------------------------------------------------------------------------					
					if (compression==COMPRESS_LZMA)
					{
						// The compressor is looked up only in compressorDir, set with -c.
						File fTest=new File(PackFolder.compressorDir+"/lzma.exe");
						if (fTest.exists()==false) 
						{
							PackFolder.fileLog("\n>> Cant find lzma.exe");
							PackFolder.ERR("Cant find lzma.exe");
							printHelp();
							System.exit(1);
							return;
						}
						
						try
						{
							fTest=new File(fullFileName+".lzma");
							// An existing .lzma file beside the source is reused as is; the tool
							// runs only when it is absent.
							if (fTest.exists()==false)
							{
					          Process p = Runtime.getRuntime().exec(new String[]{PackFolder.compressorDir+"/lzma.exe","e",fullFileName,fullFileName+".lzma"});
					          // Waits for the compressor so the .lzma file is complete before it
					          // is opened below; a failed run leaves no .lzma file.
					          if (p.waitFor()!=0) {fTest.delete(); throw new Exception("lzma.exe failed");}
							}
							// From here on the compressed file is the one read and packed.
							fullFileName+=".lzma";
						}
						catch (Exception e) 
						{
							PackFolder.fileLog("\n>> FILE COMPRESSION FAILED : "+fullFileName);
							PackFolder.ERR("file compression failed : "+fullFileName);
							System.exit(1);
							return;
						}
					}
//----------------------------------------------------------------------------
// load data
//----------------------------------------------------------------------------					
					FileInputStream fd_dataIn=null;
					try	{	fd_dataIn=new FileInputStream(fullFileName);	}
					catch (Exception e)	{}

							
					if (fd_dataIn==null) 
					{
						PackFolder.fileLog("\n>> FILE NOT FOUND : "+fullFileName);;
						PackFolder.ERR("file not found:"+fullFileName);
						System.exit(1);
						return;
					}
					
					// The buffer is sized from available(), and a read returning fewer bytes stops
					// the program rather than packing a partial file.
					int fileSize=fd_dataIn.available();
					fileData=new byte[fileSize];
					int dataread=fd_dataIn.read(fileData,0,fileSize);
					if (dataread!=fileSize) {PackFolder.ERR("fatal error, change method to read whole file"); System.exit(1);	}
					fd_dataIn.close();
				}

				
				//---------------------------------------------------------------------------
				
				int			getSize()
				{
					// Zero before load has run.
					if (fileData==null	)	return	0;
					return fileData.length;
				}
				byte[]		getData()
				{
					return fileData;
				}
			}
			/**
			 * Entry most recently created by parse, reused as the loop variable by pack.
			 */
			FFile	curFile=null;
			int		maxPackageSize;
			//----------------------------------------------------------------------------------
			final int MAX_NUMBER_OF_SUBPACK = (255);
			
			/**
			 * The default folder name is the package's counter number, e.g. 1 for the first
			 * package, keeping it apart from the MIME file 0.
			 */
			Package(String _name,int _maxPackageSize,int _id)
			{
				name				=_name;
				packfileName		=_id+"";
				packfileName=packfileName.toUpperCase();
				maxPackageSize		=_maxPackageSize;
				fileList			=new Vector();
			}

			/**
			 * Keywords are lower-cased because getWord lower-cases every word, which makes
			 * configuration keywords case-insensitive.
			 */
			String strId	=	"id".toLowerCase();
			String strPackName=	"packName".toLowerCase();
			
			//----------------------------------------------------------------------------------
			String parse(BufferedReader in) throws Exception
			{
				String s=null;
				while(in.ready())
				{
					// A non-null s is a word already read by FFile.parse that still needs
					// dispatching, so no new word is read.
					if (s==null) s=PackFolder.getWord(in);

					// packName replaces the numeric folder name, upper-cased.
					if (s.equals(strPackName))	{s=null;packfileName=PackFolder.getWord(in).toUpperCase(); }
					else if (s.equals(strId)) 	{s=PackFolder.getWord(in);curFile=new FFile(s);fileList.add(curFile);s=curFile.parse(in);		}
					else break;
				}
				// Returns the first word that is neither packName nor id, for the top-level parser
				// to handle.
				return s;
			}

			//----------------------------------------------------------------------------------
			void pack()	throws Exception
			{
				//----------------------------------------------------------- load all files to package
				for (int i=0;i<fileList.size();++i)
				{
					// All files are loaded before anything is written, so a missing or failed file
					// ends the program before this package's folder or header lines appear.
					curFile=(Package.FFile)fileList.get(i);
					curFile.load();
				}

				//----------------------------------------------------------- generate package files
				int nbData=fileList.size();

				PackFolder.fileNewPackage(name,packfileName);
				PackFolder.fileLog("\nnew pack : \\"+packfileName+"    ("+name.toUpperCase()+")");

				File dir=new File(PackFolder.outDir+"/"+packfileName);
				// mkdir creates only the last level, so outDir itself must already exist.
				if (dir.exists()==false) dir.mkdir();

				for (int i=0;i<nbData;++i)
				{
					curFile=(Package.FFile)fileList.get(i);

					// Each entry's constant equals its position: package sprites with ids hero and
					// enemy gives SPRITES_HERO = 0 and SPRITES_ENEMY = 1, stored as files 0 and 1
					// in the folder.
					PackFolder.fileNewEntry(name,curFile.id,i);
	
					FileOutputStream fd_dataOut=null;
					
					String filename= PackFolder.outDir+"/"+packfileName+"/"+i;

					try	{	fd_dataOut=new FileOutputStream(filename);											}
					catch (Exception e)	{}
					if (fd_dataOut==null) {PackFolder.ERR("fatal error, cannot create output file:"+filename);System.exit(1);}
	
					fd_dataOut.write(curFile.fileData);
					fd_dataOut.close();
				}
				// The closing MAX constant holds the entry count, 2 in that example.
				PackFolder.fileNewEntry(name,"MAX",nbData);
			}
		}// end of package


	//======================================================================
	
	boolean				release=false;
	/**
	 * Directories shared statically by packing and header writing; each defaults to the working
	 * directory and is made absolute when given on the command line.
	 */
	static String		outDir="./";
	static String		headerDir="./";
	static String		inDir="./";
	static String		compressorDir="./";
	
	//---------------------------------------------------------------
	String getPath(String path) throws Exception
	{
		File dir=new File(path);
		return dir.getAbsolutePath();
	}
	
	
	//---------------------------------------------------------------
    public static void main (String[] args) 
   {
		PackFolder m;
		try
		{
			m=new PackFolder();
			m.exec(args);
		}catch (Exception e) {	LOG("error while executing :"+e);}
    }
	//---------------------------------------------------------------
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
	//---------------------------------------------------------------
	void	exec(String[] args)
	{
		try
		{
			// No arguments prints usage and returns without writing anything.
			if (args.length==0)	{	printHelp();	return;	}
			//------------------------------------------------------------- parse args
			String iniFilename=null;
			int i;
			release=false;
			for (i=0;i<args.length;++i)
			{
				// Each option takes the next argument as its value; an option in last position has
				// no value and is instead taken as the configuration path.
				if (args[i].compareToIgnoreCase("-d")==0 && i+1<args.length) {outDir=args[i+1];outDir=getPath(outDir);i++;continue;			}
				if (args[i].compareToIgnoreCase("-i")==0 && i+1<args.length) {inDir=args[i+1];inDir=getPath(inDir);i++;continue;			}
				if (args[i].compareToIgnoreCase("-h")==0 && i+1<args.length) {headerDir=args[i+1];headerDir=getPath(headerDir);i++;continue;}
				if (args[i].compareToIgnoreCase("-c")==0 && i+1<args.length) {compressorDir=args[i+1];compressorDir=getPath(compressorDir);i++;continue;}
				
				// Any other argument becomes the configuration path; if several are given the last
				// one is used.
				iniFilename=new String(args[i]);
				iniFilename=getPath(iniFilename);
			}
			
			if (iniFilename!=null)
			{
				parse(iniFilename);
			}
			else
			{
				ERR("no data file to parse");
			}
		}
		catch(Exception e)
		{
			LOG("ERROR::"+e);
			System.exit(1);
		}
	}
	//---------------------------------------------------------------
	static boolean generateCFile=false;
	/**
	 * Writers opened by fileOpen and finished by fileClose; fileNewPackage and fileNewEntry need
	 * interfaceFile open.
	 */
	static FileWriter logFile;		// log file
	static FileWriter defineFile;	// contains id/package/file
	static FileWriter interfaceFile;	// as file 
	//---------------------------------------------------------------
	static void fileOpen(String inFile) throws Exception
	{
		// The log is written next to the configuration file, e.g. pack.conf gives pack.conf.log.
		logFile=new FileWriter(inFile+".log");

		if (generateCFile)	{	defineFile	=	new FileWriter(headerDir+"/DATA.hpp");	}
		if (generateCFile)	defineFile.write("// this file was created by the data exporter (packFile)\n");
		if (generateCFile)	defineFile.write("// use it in your java code if you intend to use the preprocessor in java\n");

		// DATA.as opens the class body here; fileClose writes the two closing braces.
		interfaceFile	=	new FileWriter(headerDir+"/DATA.as");
		interfaceFile.write("// this file was created by the data exporter (packFile)\n");

		interfaceFile.write("package");
		interfaceFile.write("{\n");
		interfaceFile.write("\tpublic class DATA \n");
		interfaceFile.write("\t{\n");
	}
	//---------------------------------------------------------------
	static void fileClose() throws Exception
	{
		if (logFile!=null) logFile.close();
		if (generateCFile)	{	if (defineFile!=null) defineFile.close();}
		if (interfaceFile!=null)
		{
			interfaceFile.write("\t}\n");
			interfaceFile.write("}\n");
			interfaceFile.close();
		}
	}
	//---------------------------------------------------------------
	static void fileLog(String s) throws Exception
	{
		if (logFile!=null) logFile.write(s+"\n");
	}
	//---------------------------------------------------------------
	static void fileNewPackage(String packageName, String packageFileName) throws Exception
	{
		// Writes PACK_<NAME> holding the folder name as a string, e.g. package sprites in folder 1
		// gives PACK_SPRITES:String = "1".
		packageName=packageName.toUpperCase();

		interfaceFile.write("\n");
		interfaceFile.write("\t\t//--------------------------------------------------------------------------\n");
		interfaceFile.write("\t\tpublic static const PACK_"+packageName+":String \t\t\t= \""+packageFileName+"\";\n");
		interfaceFile.write("\n");
		
		if (generateCFile)	defineFile.write("\n");
		if (generateCFile)	defineFile.write("//------------------------------------------------------------------------------\n");
		if (generateCFile)	defineFile.write("#define PACK_"+packageName+" \t\t\t DATA.PACK_"+packageName+"\n");
		if (generateCFile)	defineFile.write("\n");
	}
	//---------------------------------------------------------------
	static void fileNewEntry(String packageName, String entryName, int value) throws Exception
	{
		packageName=packageName.toUpperCase();
		entryName=entryName.toUpperCase();
		// Produces lines such as SPRITES_HERO:int = 0, with package and entry names upper-cased.
		interfaceFile.write("\t\tpublic static const "+""+packageName+"_"+entryName+":int \t\t\t= "+value+";\n");
		
		if (generateCFile)	defineFile.write("#define "+""+packageName+"_"+entryName+" \t\t\t (DATA."+packageName+"_"+entryName+")\n");
	}
	
	
	//----------------------------------------------------------------------------------


	String	strMime					=	"mime".toLowerCase();
	String	strPackage				=	"package".toLowerCase();
	String	strMaxPackageSize		=	"maxPackageSize".toLowerCase();
	String	strId					=	"id".toLowerCase();

	/**
	 * Default 64 KiB; a maxPackageSize line replaces it for packages declared after that line,
	 * since each Package takes the value when created.
	 */
	int		maxPackageSize=64*1024;	// max size output file

	Vector	packageList=null;
	Package	currentPack=null;
	
	//----------------------------------------------------------------------------------
	static String getWord(BufferedReader in) throws Exception
	{
		// Returns the next word, lower-cased: spaces, tabs, line breaks and colons separate words,
		// and // skips the rest of the line. A lone slash is kept, so gfx/hero.png stays one word;
		// the character after it is held in car[1] and handled on the next pass. For "extension:
		// png" two calls give extension and png.
		String out = "";
		char[] car = new char[2];
		boolean buffered = false;
		while (in.ready())
		{
			if (buffered) 	{car[0]=car[1];buffered=false;}
			else {car[0]=(char)in.read();}
			
			if (car[0]=='/') 
			{
				car[1]=(char)in.read();
				if (car[1]=='/') 
				{
					// A comment ends any word in progress, so png//note yields png.
					in.readLine();
					if (out.length()==0) 
					{
						//--- was an empty line. continue
						continue;
					}else
					{
						return out.toLowerCase();
					}
				}
				buffered=true;
			}
			if (car[0]==' ' || car[0]=='\t' || car[0]=='\n' || car[0]=='\r' || car[0]==':') {if (out.length()!=0) return out.toLowerCase();continue;	}
			out+= car[0];
			out=out.trim();
		}

		// At the end of the input the partial word, possibly empty, is returned.
		return out.toLowerCase();
	}
	//----------------------------------------------------------------------------------
	void parse(String inFile) throws Exception	
	{		
		// Output writers are opened before the configuration is read, because Mime.pack and
		// Package.pack write header lines.
		fileOpen(inFile);
		try
		{
			String s=null;
			BufferedReader in=new BufferedReader(new  FileReader(inFile));
			packageList=new Vector();
			// Package folders are numbered from 1, leaving 0 to the MIME file written below.
			int packageCounter=1;

			while(in.ready())
			{
				// As in Package.parse, a word returned by a block parser is dispatched before a
				// new one is read.
				if (s==null) s=getWord(in);

				// Each block parser returns the word that ended its block; a word matching no
				// keyword is dropped.
				if (s.equals(strMime))				{s=Mime.parse(in);}
				else if	(s.equals(strMaxPackageSize))	{s=getWord(in);maxPackageSize=Integer.parseInt(s);fileLog("\nmaxPackageSize set to "+maxPackageSize+" byte");s=null;	}
				else if (s.equals(strPackage))
				{
					s=getWord(in);				// package name
					// The package captures maxPackageSize as it stands at this point.
					currentPack=new Package(s,maxPackageSize,packageCounter++);
					packageList.add(currentPack);	// add to package list
					s=currentPack.parse(in);
				}
				else { s=null;}
			}
			// After the configuration is closed the MIME file is written even when no types were
			// defined, then holding only a zero count byte.
			in.close();
			//------------------- write mime package
			Mime.pack(outDir+"/","0");
			
			// write all other packs
			for (int i=0;i<packageList.size();++i) 
			{
				// Packages are written in configuration order, each loading all its files first.
				currentPack=(Package)packageList.get(i);
				currentPack.pack();				
			}
		}
		catch 	(Exception e)	{	ERR("error while parsing/processing :: "+e); System.exit(1); }
		// Reached only when nothing failed, since errors above exit the program; this finishes
		// DATA.as and closes the log.
		fileClose();
	}
}
