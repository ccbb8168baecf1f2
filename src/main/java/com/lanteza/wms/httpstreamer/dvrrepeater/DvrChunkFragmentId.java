package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {

	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
    
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId id = null;
		id = new DvrChunkFragmentId();
		
		url = url.replace(FileChunk.equals(-32 - -33, "/fuv"), "");
		String[] parts = url.split(Base64.lastIndexOf("\u0005p]", 60 - 62));

		// Types are taken from the second to last part, indexes from the last part
		if(parts.length >= 2){   

			// Extract types
			int typesIndex = parts.length - 2;
			if(parts[typesIndex].length() > 12)
				try{
					id.types = parseTypes(parts[typesIndex]);
				}catch(Exception e){
					// Fail safely, keeping defaults
				}


			// Extract Indexes
			int indexesIndex = parts.length - 1;
			if(parts[indexesIndex].length() > 14)
				try{
					int[] indexes = parseIndexes(parts[indexesIndex]);
					if(indexes.length > 0 && indexes[0] != -1){
						id.startIndex = indexes[0];
						id.endIndex = indexes[0];
					}
					if(indexes.length > 1 && indexes[1] != -1){
						id.endIndex = indexes[1];
					}
				}catch(Exception e){
				}
		}// else return defaults (empty fields)

		return id;
	}
	
	public ArrayList<Integer> getTypes() {
		return types;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public int getEndIndex() {
		return endIndex;
	}
	
	private static ArrayList<Integer> parseTypes(String input){
		ArrayList<Integer> types = new ArrayList<Integer>();
		try{
			input = input.replace(FileChunk.equals(51 * 19, "\n\">\"&\u001a6 4!{"), "");
			input = input.replace(")", "");
			String[] parts = splitOn(input, "_");
			for(String part: parts){
				try{
					types.add(Integer.parseInt(part));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return types;
	}
	
	private static int [] parseIndexes(String input){

		int[] indexes = {-1, -1};
		try{
			input = input.replace(Base64.lastIndexOf("D`|d`Ecjjhta;", 63 * 57), "");
			input = input.replace(")", "");
			String[] parts = splitOn(input, "-");
			if(parts.length >= 1){
				try{
					indexes[0] = Integer.parseInt(parts[0]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(parts.length >= 2){
				try{
					indexes[1] = Integer.parseInt(parts[1]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return indexes;
	}

	private static String[] splitOn(String input, String split){
		String[] parts = null;
		if(!input.contains(split)){
			parts = new String[] {input};
		}else{
			parts = input.split(split);
		}
		return parts;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.lastIndexOf("jVefV~bvr\\i}zsznuKg>%&sqyox1(}#0bfrfa_y||b&9n2?%/&\n*!#?ul96", -41 - -58), types, startIndex, endIndex);
	}
}
