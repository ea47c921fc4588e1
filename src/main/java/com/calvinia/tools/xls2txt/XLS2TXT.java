/*
 * Converts a phone-compatibility spreadsheet into a rebuilt workbook and one text file per
 * version. parse opens <name>.xls, reads its second sheet, and lets initSheetSrc locate the
 * version, brand and phone columns from the header row. A first pass copies the sheet into
 * <name>_<version>.xls with blank first-column cells filled and merged. A second pass groups
 * source rows by version and calls xlsConvert for each row, which appends rows to a second output
 * sheet and records CompatibilityList entries. Finally the workbook is written and each recorded
 * version gets a CompatibilityList_<version>.txt of brand_phone lines.
 */
package com.calvinia.tools.xls2txt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class XLS2TXT {
	
	jxl.Workbook cBookSrc;//原来的excel文件
	WritableWorkbook cBookDest;//经过处理的excel文件
    WritableSheet sheetDest;
    Sheet sheetSrc;
    
    
	/**
	 * Needs three arguments; with fewer, parse's array reads throw and the stack trace is printed
	 * here.
	 */
	public static void main(String[] args) {
		try{
			XLS2TXT m = new XLS2TXT();
			m.parse(args);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
    /**
     * versionList keeps each version once, in first-seen order, and drives the text-file loop;
     * allCompatibility holds every brand/version/phone group for those files.
     */
    ArrayList versionList = new ArrayList();
    ArrayList allCompatibility = new ArrayList();
    /**
     * Source column indices set by initSheetSrc; a header that is never found leaves its index at
     * 0.
     */
    int versionX,brandX,phoneX;
    /**
     * Scans header row 0 for three fixed texts; if a text appears in several columns, the
     * rightmost one wins.
     */
    void initSheetSrc(){
    	int srcColumns = sheetSrc.getColumns();
        for (int i = 0; i < srcColumns; i++) {         	
        	String str = sheetSrc.getCell(i,0).getContents();
        	if(str.equals("\u7f01\ufffd\u7ed4\ufffd\u9a9e\u51b2\ufffd\ufffd")){
        		brandX = i;
        	}
        	if(str.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7eef\u8bf2\ufffd\ufffd")){
        		versionX = i;
        	}
        	if(str.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7f01\ufffd\u7ed4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
        		phoneX = i;
        	}
        }
    }
 	
    
    final int VERSION = 0;
    final int BRAND = 1;
    final int PHONE = 2;
    /**
     * Next output row; starts at 1 because row 0 holds the headers, and advances only when a phone
     * is written.
     */
    int wCursor = 1;
    void xlsConvert(String version,String brand,String phoneList){
    	if(!versionList.contains(version)){
    		versionList.add(version);
    	}
    	
    	// The escaped sequence is handled as a second separator. split drops trailing empty
    	// pieces, and pieces left blank after trimming are skipped below without using a row, e.g.
    	// "a, ,b" writes two rows.
    	phoneList = phoneList.replaceAll("\u951b\ufffd",",");
    	String[] phones = phoneList.split(",");
    	allCompatibility.add(new CompatibilityList(brand,version,phones));
    	for(int i=0;i<phones.length;i++){
    		phones[i] = phones[i].trim();
    		if(phones[i].length() > 0){
    		try{
	    		sheetDest.addCell(new Label(VERSION,wCursor,  version));	
	    		sheetDest.addCell(new Label(BRAND,wCursor,  brand));	
	    		sheetDest.addCell(new Label(PHONE,wCursor,  phones[i]));    					   			
	    	}catch(Exception e){    		
	    		e.printStackTrace();
	    		System.out.println("write error!!!");
	    	}
	    	
	    	wCursor++; 
    		}
    	}
    	
    }
    
    
    
    public void parse(String[] args){//args[0]:XLSname args[1]:version args[2]:txtpath
    	
    	final String filename = args[0];
    	String versionNumber = args[1];
    	String txtPath = args[2];
    	
    	// If either workbook cannot be opened, the method returns before writing anything.
    	try {
    		File txtFolder = new File(txtPath);
    		if(!txtFolder.exists()){
    			txtFolder.mkdirs();
    		} 		
    		cBookSrc = Workbook.getWorkbook(new File(filename+".xls"));//原来的xls
    		cBookDest = Workbook.createWorkbook(new File(filename+"_"+versionNumber+".xls"));//生成合并后的xls
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("cBook init error!!!");
			return;
		}
    
		// jxl sheet indices are zero-based, so this reads the second sheet.
		sheetSrc = cBookSrc.getSheet(1);
		sheetDest = cBookDest.createSheet("\ufffd\ufffd\u89c4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",1024);
    	initSheetSrc();
        final int srcRows = sheetSrc.getRows();
        int srcColumns = sheetSrc.getColumns();
 
        String currentBrand = "";
        
       
        int mergeCellStartR = 0;//表一的开始行
        int mergeCellLen = 0;//表一大一统的长度

        // First pass copies the source sheet. Blank column-0 cells are filled with the last brand
        // seen, and a brand's rows are merged when the next brand appears, the last brand's after
        // the loop. E.g. a brand at row 1 with blanks at rows 2-3 and a new brand at row 4 merges
        // rows 1-3.
        for (int i = 0; i < srcRows; i++) {             
            for (int j = 0; j < srcColumns; j++) {  
            	String str = sheetSrc.getCell(j,i).getContents();          	
            	try{  	
            		if(j==0){//对第一列做处理并合并单元格
            			if(str.length()!=0){
	            			currentBrand = str;
	            			if(i>=1){//现在的i是一个新的机型品牌,是前面品牌的最后一行
	            				// A brand with no blank rows after it spans one row and is left
	            				// unmerged.
	            				if(mergeCellLen>=1){
	            					sheetDest.mergeCells(0, mergeCellStartR, 0, mergeCellStartR+mergeCellLen);
	            				}
	            				
	            				mergeCellStartR = i;
		            			mergeCellLen = 0;
	            			}  
            			}
	            		else{//如果该行的第一个单元为空
	            			mergeCellLen ++;
	            		}
            			sheetDest.addCell(new Label(j, i,currentBrand));
            		}
            		else{//其他列直接拷贝
            			sheetDest.addCell(new Label(j, i,str));
            		}
				}catch(Exception e){
	        		e.printStackTrace();
	        		System.out.println("cope error!!!");
	        	}
            }
        }
        try{
        	if(mergeCellLen>=1)
        		sheetDest.mergeCells(0, mergeCellStartR, 0, mergeCellStartR+mergeCellLen);
        }catch(Exception e){
        	e.printStackTrace();
        }

        
        
    	/**********************以下为处理新表**************************/
        sheetDest = cBookDest.createSheet("\ufffd\ufffd\u89c4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",1024);
        // Starts as each row's index; -1 marks a row already grouped, and only that test is used.
        int []cellTouched = new int[srcRows];
        for(int i=0;i<srcRows;i++){
        	cellTouched[i] = i; 
        }
        

        //写入标题
    	try {
    		sheetDest.addCell(new Label(VERSION,0,"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7eef\u8bf2\ufffd\ufffd"));
     		sheetDest.addCell(new Label(BRAND,0,"\u7f01\ufffd\u7ed4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
     		sheetDest.addCell(new Label(PHONE,0,"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7f01\ufffd\u7ed4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}
    	
    	
        // Each pass takes the version of the first ungrouped row from versionCursor on and groups
        // every later ungrouped row that shares it. E.g. rows 1-5 with versions A,B,A,C,B: pass
        // one groups rows 1 and 3 and resumes at 2, pass two groups 2 and 5 and resumes at 4, and
        // pass three groups 4, finds no other version and ends the loop. Rows with an empty
        // version are never grouped.
        String versionCurrent = "";
        int versionCursorNext = -1;
        int versionCursor = 1;
        do{
        	if(versionCursor == srcRows)
    			break;
        	versionCursorNext = -1;
    		currentBrand = "";
        	for(int i=versionCursor;i<srcRows;i++){        		
        		if(cellTouched[i] != -1){//找出所有的支持系统版本相同的行数
            		if(versionCurrent.length()==0)
            			versionCurrent = sheetSrc.getCell(versionX,i).getContents().trim();
            		if(versionCurrent.length()!=0){
	        			if(versionCurrent.equals(sheetSrc.getCell(versionX,i).getContents().trim())){
	        				cellTouched[i] = -1;
	        				String phone = sheetSrc.getCell(phoneX,i).getContents();	        				
	        				// Walks up to the nearest non-empty cell in the brand column; if the
	        				// walk passes row 0 without one, the brand already held in this pass
	        				// (or empty) is kept.
	        				if(sheetSrc.getCell(brandX,i).getContents().length()==0){//品牌为空
	        					int index = i;
	        					while((--index)>=0){//向上遍历该品牌的起始位置
	        						if(sheetSrc.getCell(brandX,index).getContents().length()>0){
	        							currentBrand = sheetSrc.getCell(brandX,index).getContents();
	        							break;
	        						}
	        					}
	        				}else{//品牌不为空
	        					currentBrand = sheetSrc.getCell(brandX,i).getContents();
	        				}
	        				xlsConvert(versionCurrent,currentBrand,phone);
	        			}else{
	        				if(versionCursorNext == -1)
	            				versionCursorNext = i;//在每一轮遍历中，第一个不同的支持系统版本的下一个支持系统版本起始行
	        			}    		
	        		}
        		}
            }        	
    		if(versionCursorNext==-1)//找不到下一个不同的支持系统版本
    			break;
    		versionCursor = versionCursorNext;//刷新versionCursor，继续遍历
    		versionCurrent = "";
        }while(true);
        
        // Closing and all file writing share one try, so a failure while writing the workbook
        // skips every text file.
        try {
			cBookDest.write();	
			cBookDest.close();
			cBookSrc.close();
		
        	String version = "";
        	for(int i=0;i<versionList.size();i++){
        		version = (String)versionList.get(i);
        		// One file per version, overwritten on each run, holding a CRLF-terminated
        		// brand_phone line for each phone of each matching group, in the order the groups
        		// were added.
        		File destTxt= new File(txtPath+File.separator+"CompatibilityList_"+version+".txt");
				FileWriter wr=new FileWriter(destTxt,false);
				BufferedWriter bwr=new BufferedWriter(wr);
				for(int k=0;k<allCompatibility.size();k++){
					if(version.equals(((CompatibilityList)allCompatibility.get(k)).getVersion())){
						
							for(int j=0;j<((CompatibilityList)allCompatibility.get(k)).getPhoneList().length;j++){
								
								bwr.write(((CompatibilityList)allCompatibility.get(k)).getPhoneBrand()+"_"+((CompatibilityList)allCompatibility.get(k)).getPhoneList()[j]);			
								bwr.write("\r\n");
								
							}
						
					}
					
				}
				bwr.close();
				wr.close();
			} 	
        	
        	
		} catch (Exception e) {	
			e.printStackTrace();
			System.out.println("close error");
		}      	 	
    }
}
