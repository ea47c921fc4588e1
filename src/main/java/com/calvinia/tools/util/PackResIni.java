/*
 * Builds an .ini listing of resource files. Command-line flags set static fields; exec then opens
 * the output file, walks the input directory and closes the file. For each file whose name ends
 * with the chosen type, parse runs svn info, takes a version from its output and passes it to
 * fileNewEntry, which writes one entry line. With -s, directories directly under the input
 * directory are walked as well, each written as a sub-section. The writer and settings are shared
 * static state, so fileOpen must run before any entry and fileClose after.
 */
package com.calvinia.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;

class PackResIni{

	static void LOG(String msg){
		System.out.println( msg );
	}

	static void ERR(String msg){
		System.err.println("ERROR :: "+msg);
	}

	/**
	 * Defaults used when -d or -i is absent; when given, they are made absolute and end with a
	 * slash.
	 */
	static String outDir = "./";
	static String inDir = "./";
	static String packName = "";
	static String subPackName = "";
	static String fileName = "";
	static String fileType = "";
	static boolean subPack = false;
	/**
	 * Spliced into the output name, so order "2" with pack "ui" gives data2-ui.ini.
	 */
	static String order = "";
	static boolean isCompress = false;//是否需要压缩资源
	static boolean isZip = false;	//是否需要打包
	static FileWriter iniFile;

	String getPath( String path )throws Exception{
		File dir = new File( path );
		return dir.getAbsolutePath();
	}

	public static void main(String args[]){
		try{
			PackResIni m = new PackResIni();
			m.exec( args );
		}
		catch( Exception e ){
			LOG("error while executing :"+e);
		}
	}

	void printHelp(){
		LOG("usage:");
		LOG("    java packFile -d <outdir> -i <indir> -p <packname> -f <filename> -t <filetype>");
		LOG("      outdir    : output directory for the packaged data");
		LOG("      indir     : input directory (where to find the data to package)");
		LOG("      packName : \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		LOG("      fileName  : \ufffd\ufffd\ufffd\u6d60\u8dfa\ufffd\ufffd\ufffd\ufffd\ufffd\u7f02\ufffd");
		LOG("      filetype  : \ufffd\ufffd\ufffd\u6d60\u8235\ufffd\u2541\ufffd\ufffd\ufffd\ufffd\ufffd");
	}

	void exec(String[] args){
		try{
			if( args.length==0){
				printHelp();
				return;
			}
			// Flags match case-insensitively, and a repeated flag keeps its last value. A value
			// flag takes the next argument only if one exists, so a trailing "-p" is ignored.
			// Unknown arguments are skipped.
			for( int i=0; i<args.length; i++ ){
				if( args[i].compareToIgnoreCase("-d")==0 && (i+1)<args.length){
					outDir = args[i+1];
					outDir = getPath( outDir )+"/";
					i++;
				}
				else if( args[i].compareToIgnoreCase("-i")==0 && (i+1)<args.length){
					inDir = args[i+1];
					inDir = getPath( inDir )+"/";
					i++;
				}
				else if( args[i].compareToIgnoreCase("-p")==0 && (i+1)<args.length){
					packName = args[i+1];
					i++;
				}
				else if( args[i].compareToIgnoreCase("-f")==0 && (i+1)<args.length){
					fileName = args[i+1];
					i++;
				}
				else if( args[i].compareToIgnoreCase("-t")==0 && (i+1)<args.length){
					fileType = args[i+1];
					i++;
				}
				else if( args[i].compareToIgnoreCase("-s")==0 ){
					subPack = true;
				}
				else if( args[i].compareToIgnoreCase("-o")==0 && (i+1)<args.length){
					order = args[i+1];
					i++;
				}
				else if( args[i].compareToIgnoreCase("-c")==0 ){
					isCompress = true;
				}
				else if( args[i].compareToIgnoreCase("-z")==0 ){
					isZip = true;
				}
			}

			fileOpen();

			parse( inDir, false );

			fileClose();
		}
		catch( Exception e ){
			LOG( "ERROR::"+e );
		}
	}

	//文件列表操作
	static void fileOpen()throws Exception{
		iniFile = new FileWriter( outDir+"/data"+order+"-"+packName+".ini" );
		iniFile.write("\n");
		// The zip header is used only when packing is requested without sub-packs.
		if(isZip && !subPack)
			iniFile.write( "zip:"+packName );
		else
			iniFile.write( "package:"+packName );
	}

	static void fileClose()throws Exception{
		if( iniFile!=null ){
			iniFile.write("\n");
			iniFile.close();
		}
	}

	static void fileNewEntry(String packName, String fileName, String filePrefix, String version, boolean isSub )throws Exception{
		// The id is the text before the first dot, so "hero.big.sprite" gives id HERO and file
		// hero.bsprite. A name without a dot makes substring throw, which parse's handler catches,
		// ending that directory's scan.
		String entryName = fileName.substring( 0, fileName.indexOf(".") );
		if( fileName.endsWith( ".sprite" ) ){
			fileName = entryName+".bsprite";
		}

		iniFile.write("");
		// Sub entries get two tabs and the directory name, so prefix "res", directory "ui" and
		// "btn.png" give res_ui_btn.png; top-level entries give res_btn.png.
		if( isSub ){
			if( isCompress )
				iniFile.write( "\n\t\tid:"+entryName.toUpperCase()+"\t\t\t\tcompress:"+filePrefix+"_"+packName+"_"+fileName+"\t\t\t\tver:"+version );
			else
				iniFile.write( "\n\t\tid:"+entryName.toUpperCase()+"\t\t\t\tfile:"+filePrefix+"_"+packName+"_"+fileName+"\t\t\t\tver:"+version );
		}
		else{
			if( isCompress )
				iniFile.write( "\n\tid:"+entryName.toUpperCase()+"\t\t\t\tcompress:"+filePrefix+"_"+fileName+"\t\t\t\tver:"+version );
			else
				iniFile.write( "\n\tid:"+entryName.toUpperCase()+"\t\t\t\tfile:"+filePrefix+"_"+fileName+"\t\t\t\tver:"+version );
		}
	}

	void parse( final String inDir, boolean isSub )throws Exception{
		try{
			Runtime rt = Runtime.getRuntime();
			Process proc = null;

			File file = new File( inDir );
			File[] subFiles = null;
			// The type is matched as a suffix, so an empty type accepts every name.
			subFiles = file.listFiles(
			new FilenameFilter(){
				public boolean accept( File dir, String name ){
					if( name.endsWith( fileType ) )
						return true;
					return false;
				}
			} );
			// A sub-section header is written only for a directory that has matching files.
			if( isSub && subFiles.length>0 )
				if(isZip)
					iniFile.write( "\n\tsubZip:"+file.getName() );
				else
					iniFile.write( "\n\tsubPack:"+file.getName() );

			File subFile = null;
			InputStream stderr = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			InputStream stdout = null;
			String line = null;
			// A file whose output has no matching line is written with version 0.
			String version = "0";
			for( int i=0; i<subFiles.length; i++ ){
				subFile = subFiles[i];
				if( subFile.getName().endsWith( fileType ) ){
					// Reset for each file, so one file's version never carries to the next.
					version = "0";
					// query the file's revision through svn
                    proc = rt.exec(new String[]{"y:/subversion/bin/svn.exe", "info", subFile.getAbsolutePath()});

					// Error output is read to its end and logged before normal output is read.
					stderr = proc.getErrorStream();
					isr = new InputStreamReader(stderr, "GBK");
					br = new BufferedReader(isr);
					while ((line = br.readLine()) != null){
						LOG("<error>"+line+"</error>");
					}

					//read output stream ...
					stdout = proc.getInputStream();
					isr = new InputStreamReader(stdout, "GBK");
					br = new BufferedReader(isr);
					line = null;
					while ((line = br.readLine()) != null){
						if( line.startsWith( "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u6dc7\ufffd\ufffd\ufffd\u572d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:") ){
							// Takes everything after the last colon, so a line ending ": 1234"
							// yields " 1234" with its space.
							version = line.substring( line.lastIndexOf(":")+1 );
							LOG("<return>"+line+"</return>");
						}
					}
					LOG("");

					//wait for the ending
					proc.waitFor();
					// The directory name is passed as the pack name, and the -f value as the
					// prefix.
					fileNewEntry( file.getName(), subFile.getName(), fileName, version, isSub );
				}
			}

			//parse sub dirs
			subFiles = file.listFiles(
					new FilenameFilter(){
						public boolean accept( File dir, String name ){
							if( dir.isDirectory() )
								return true;
							return false;
						}
					} );
			for( int i=0; i<subFiles.length; i++ ){
				subFile = subFiles[i];
				// Recursion happens only from the top level, so only one directory level is
				// walked.
				if( !isSub )
				if( subPack && subFile.isDirectory() )
					parse( subFile.getAbsolutePath(), true );
			}
		}
		catch( Exception e ){
			// Errors are logged and swallowed, so exec still closes the .ini file.
			ERR( "error while parsing/processing :: "+e );
		}
	}

}
