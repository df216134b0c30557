/*
 * Deletes directory trees bottom-up and classifies paths by their lowercased file extension.
 */
package com.elvitor.easylife.util;

import java.io.File;

public class FileUtil {

	/** 
     * 递归删除文件，并删除不再含有子文件夹的文件夹
     * @param filePath 需要删除的路径
     */
	public static void deleteRecursive(String filePath){
		File file = new File(filePath);
		if(file.exists()){
			if(file.isDirectory()){
				// listFiles returns null on an I/O error or for an unreadable directory, and the
				// folder is then left alone.
				File files[] = file.listFiles();
				if(files == null){
					return;
				}
				if(files.length > 0){
					boolean keepFolder = false;
					for(File fileTmp : files){
						deleteRecursive(fileTmp.getAbsolutePath());
						
						// 子文件夹仍然存在时保留父文件夹
						if(fileTmp.isDirectory()){
							keepFolder = true;
						}
					}
					
					// isDirectory is false for a child that was just deleted, so the folder is
					// kept only if a child directory survived; for a/b/c.txt, c.txt goes, then b,
					// then a.
					if(!keepFolder){
						file.delete();
					}
				}else{
					// An empty directory is removed directly.
					file.delete();
				}
			}else{
				file.delete();
			}
		}
	}

	/**
	 * 判断是否是图片类型
	 * @param filePath
	 * @return
	 */
	public static boolean isImageFile(String filePath) {
		
		String lower = filePath.toLowerCase();
		if(lower.endsWith(".png")) 		return true;
		if(lower.endsWith(".jpg")) 		return true;
		if(lower.endsWith(".gif")) 		return true;
		if(lower.endsWith(".bmp")) 		return true;
		if(lower.endsWith(".jpeg")) 	return true;
		
		return false;
	}

	/**
	 * 判断是否是音频文件
	 * @param filePath
	 * @return
	 */
	public static boolean isAudioFile(String filePath) {

		String lower = filePath.toLowerCase();
		if(lower.endsWith(".raw")) 		return true;
		if(lower.endsWith(".mp3")) 		return true;
		if(lower.endsWith(".wma")) 		return true;
		if(lower.endsWith(".wav")) 		return true;
		if(lower.endsWith(".amr")) 		return true;
		
		return false;
	}
	
	public static boolean isCrashFile(String filePath){
		String lower = filePath.toLowerCase();
		// Matches paths like /logs/crash_01.cr; a bare crash_01.cr fails because no separator
		// comes before crash_.
		return lower.endsWith(".cr") && lower.contains(File.separator + "crash_");
	}
}
