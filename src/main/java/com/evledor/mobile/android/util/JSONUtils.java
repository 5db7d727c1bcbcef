package com.evledor.mobile.android.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bad input never throws here. The methods log a call that does nothing and return null, -1, an
 * empty list or the input.
 */
public class JSONUtils {
    /**
     * Look in jsonArray for the first JSON object with key == keyName and
     * value == keyValue.
     * 
     * @param jsonArray the array of JSON objects to search
     * @param keyName name of key to check for
     * @param keyValue value of key to match
     * @return null - no matches found, or the first matching item
     */
    public static JSONObject findJSONObject(JSONArray jsonArray, String keyName, Object keyValue) {
    	String msg = null;
    	
        // An empty key name or a null value also ends the search with null.
        if ((jsonArray == null) || (keyName == null) || (keyName.length() == 0) || (keyValue == null)) {
        	msg = "invalid args";
        }
        else {
            JSONObject jsonObject = null;
            
        	msg = "no match found";
        	
            final int MAX = jsonArray.length();
            for (int i = 0; i < MAX; ++i) {
                jsonObject = jsonArray.optJSONObject(i);
                // Elements that are not objects, or are empty, are skipped.
                if ((jsonObject == null) || (jsonObject.length() == 0)) continue;
                
                try {
                	// get() throws when the key is missing, so such items fall to the catch and
                	// the search continues.
                	Object jsonValue = jsonObject.get(keyName);
                    // equals compares runtime types: Integer 5 matches neither Long 5 nor "5".
                    if (keyValue.equals(jsonValue)) {
                        return jsonObject;
                    }
                }
                catch (JSONException jex) {
                    Logger.logDebug("JSONUtils", ("jsonObjectForKey -- did not find key '"
                                                              + keyName + "' in item at index: " + i), jex);
                }
                catch (Exception ex) {
                	Logger.logDebug("JSONUtils", ("problem in " + "jsonObjectForKey -- "), ex);
                }
            }
        }
        
        // Reached both for invalid arguments and when nothing matches.
        Logger.logInfo("JSONUtils", ("jsonObjectForKey -- " + msg));
        return null;
    }


    /**
     * Search <code>searchThese</code> for the first index where *any* of the
     * <code>jsonKeys</code> have the indicated value 
     * @param searchThese array of JSONObject instances to search through
     * @param jsonKeys keys to look under in the JSONObject
     * @param wantThisValue value of which to search for (match).
     * @return -1 if no matches, index value of the first match,
     *         otherwise
     */
    public static int firstIndexForKeys(JSONArray searchThese, ArrayList jsonKeys, Object wantThisValue) {
    	String msg = "no match found";
    	
    	// Unlike findJSONObject, an empty key list is accepted and simply gives -1.
    	boolean gotValidArgs =
    		((wantThisValue != null) && (jsonKeys != null) && (searchThese != null));
        
    	if (gotValidArgs) {
	    	final int MAX_ELEMENTS = searchThese.length();
	    	final int MAX_KEYS = jsonKeys.size();
	    	
	    	for (int curElement = 0; curElement < MAX_ELEMENTS; ++curElement) {
	    		JSONObject element = searchThese.optJSONObject(curElement);
	    		if ((element == null) || (element.length() == 0)) continue;
	    		
	    		// The first element with any matching key wins, whichever key matched.
	    		for (int curKey = 0; curKey < MAX_KEYS; ++curKey) {
	    			// Each key must be a String. The cast sits outside the try, so a
	    			// ClassCastException reaches the caller.
	    			String key = (String) jsonKeys.get(curKey);
	    			try {
	    				// opt() returns null for a missing key instead of throwing.
	    				Object value = element.opt(key);
	    				if ((value != null) && (wantThisValue.equals(value))) {
	    					return curElement;
	    				}
	    			}
	    	    	catch (Exception e) {
	    	    		Logger.logDebug("JSONUtils", ("problem in " + "firstIndexForKeys -- "), e);
	    	    	}
	    		}
	    	}
    	}
    	else {
    		msg = "invalid args";
    	}

    	Logger.logInfo("JSONUtils", ("firstIndexForKeys -- " + msg));
    	return -1;
    }

    /**
     * Turns a JSON string[]-ish JSONArray into an ArrayList (Strings)
     *
     * @param convertFrom JSON array
     * @return newly created ArrayList instance
     */
    public static ArrayList toStringList(JSONArray convertFrom) {
        ArrayList<String> rtnVal = new ArrayList<String>();

        int numEntries = 0;

        if (convertFrom == null) {
            Logger.logVerbose("JSONUtils", ("convertJSONArrayToArrayList -- "
                                                        + "called with null array!"));
        }
        else {
            final int MAX = convertFrom.length();
            for (int i = 0; i < MAX; ++i) {
                String string = null;
                // getString() converts numbers and booleans to their text, e.g. 5 becomes "5".
                try { string = convertFrom.getString(i); }
                catch (JSONException jex) {
                    Logger.logVerbose("JSONUtils",
                        ("convertJSONArrayToArrayList -- " + " -- can't getString: " + jex));
                }
                finally {
                    // Empty strings and failed reads are dropped, so the list can be shorter than
                    // the array and indices may not line up.
                    if ((string != null) && (string.length() > 0)) {
                        rtnVal.add(string);
                        ++numEntries; 
                    }
                }
            }
            
            if (MAX != numEntries) {
                Logger.logVerbose("JSONUtils",
                               ("convertJSONArrayToArrayList -- WARNING: " +
                                  "Didn't convert all items to strings. Expected " +
                                     MAX + "; got " + numEntries));
            }
        }

        return rtnVal;
    }

    /**
     * Convert a string ArrayList into a String array.
     *
     * @param convertFrom ArrayList (<string>)
     * @return newly created string array, or null if convertFrom is null
     */
    public static String[] toStringArray(ArrayList convertFrom) { 
    	String[] rtnVal = null; 
                
        if (convertFrom == null) {
            Logger.logWarning("JSONUtils", ("convertArrayListToStringArray -- " + "convertFrom was null!"));
        }
        else {
        	// toArray throws ArrayStoreException if any element is not a String.
        	rtnVal = (String[]) convertFrom.toArray(new String[convertFrom.size()]);
        }
        
        return rtnVal;
    }

    /**
     * Removes all entries from the provided JSONObject
     *
     * @param values object to clear
     */
    public static void cleanupJSONObject(JSONObject values) {
        // A null or empty object is left as it is.
        int numValues =
            (values != null) ? values.length() : 0;
				
        if (numValues > 0) {
			try {
				// names() is read once before any removal, so the key list and numValues stay in
				// step while removing.
				JSONArray keys = values.names();
				for (int keyIndex = 0; keyIndex < numValues; ++keyIndex) {
    		    	final String value = keys.getString(keyIndex);
					values.remove(value); // clear the json object record
    		    }
			} 
			catch (Exception ex) {
				Logger.logDebug("JSONUtils", "problem in cleanupJSONObject", ex);
			}			
        }
    }
	
    public static void cleanupJSONArray(JSONArray values) {
        int numValues =
            (values != null) ? values.length() : 0;
				
        if (numValues > 0) {
			for (int keyIndex = 0; keyIndex < numValues; ++keyIndex) {
				try {
	    		    Object value = values.get(keyIndex);
					if (value instanceof JSONObject) {
						cleanupJSONObject((JSONObject) value);
					}
					
					// Elements are set to null rather than removed, so the length is unchanged.
					// Nested objects are emptied first; nested arrays are not.
					values.put(keyIndex, (Object) null); // clear the json array member
				}
				catch (Exception ex) {
					Logger.logDebug("JSONUtils", "problem in cleanupJSONArray", ex);
				}								
			}
		}
    }
		
	/**
     * Extract all occurrences of key (in items of jsonArray) and save the
	 * string-valued contents to the returned list.
     * 
     * @param jsonArray JSON to interrogate
     * @param key code name for individual string values
     * @return newly-created (possibly empty) list of strings
     */
    public static ArrayList collectStrings(JSONArray jsonArray, String key) {
		ArrayList rtnVal = new ArrayList();
		
    	String msg = null;
    	
		// An empty key gives an empty list.
		boolean goodArgs =
			((jsonArray != null) && (key != null) && (key.length() != 0));
    	if (!goodArgs) {
			msg = "invalid args";
		}
		else {
			final int MAX = jsonArray.length();
			msg = "no match found";
			
			JSONObject item = null;
			for (int i = 0; i < MAX; ++i) {
				item = jsonArray.optJSONObject(i);
				if ((item != null) && (item.length() != 0)) {
				    try {
						// Items without the key are skipped, so the list holds one string per item
						// that has it, in array order.
						String keyValueAsString = item.getString(key);
						rtnVal.add(keyValueAsString);
						msg = "1+ matches found";
					}
				    catch (JSONException jex) {
						Logger.logDebug("JSONUtils", ("convertJSONArrayToArrayList -- " 
							+" -- did not find key '" + key + "' in item at index: " + i), jex);
					}
				    catch (Exception ex) {
				    	Logger.logDebug("JSONUtils", ("problem in " +
							"convertJSONArrayToArrayList -- "), ex);
				    }
				}
			}
		}

	    Logger.logInfo("JSONUtils", ("convertJSONArrayToArrayList -- " + msg));
		return rtnVal;
    }

    /**
     * Search jsonArray for the first occurrance of jsonIntToSearchFor.
     * Elements that can't be read as ints are skipped.
     *
     * @param jsonArray array of ints to search
     * @param jsonIntToSearchFor value to search for (-1 is never found)
     *
     * @return index in jsonArray of the first occurrence of jsonIntToSearchFor -or-
     *         -1 if not found
     */
    public static int indexOfInt(JSONArray jsonArray, int jsonIntToSearchFor) {
        int index = -1;
		
		int ignore = -1;
		// -1 is also the not-found result, so searching for it always returns -1.
		if (ignore == jsonIntToSearchFor)  return index;
		
        int arrayLength = (jsonArray != null) ? jsonArray.length() : 0;
        if (arrayLength != 0) {
	    	for (int i = 0; i < arrayLength; ++i) {
			    try {
		    		// getInt() converts numeric strings and doubles, e.g. "7" and 7.9 both match
		    		// 7.
		    		if (jsonIntToSearchFor == jsonArray.getInt(i)) {
						// return (+ve) index of first occurrence found 
		    			return i;
		    		}
				}
				catch (JSONException ex) {
			    	Logger.logDebug("JSONUtils", ("problem in " + "jsonArrayIndexOfInt"), ex);
				}
	    	}
        }
    	
        return index;
    }
 
    /**
     * @param original array to modify
     * @param newContents new contents for the item with the same 'id'.
     * @return a copy of original with newContents at the matching index if a valid id was given,
     *         otherwise original
     */
    public static JSONArray updateElementById(JSONArray original, JSONObject newContents) {
    	JSONArray rtnVal = original;
		
		long updateId = -1; 
		
		if (original == null) {
			rtnVal = null;
		}
		else if (newContents == null) {
			// will return original
		}
		else {
			try {
				// check for valid id
				updateId = newContents.optLong("id", -1);
			}
			catch (Exception ex) {
				Logger.logWarning("JSONUtils",
					"problem getting 'id' in jsonArrayUpdateElementById [1]", ex);
			}
			
			// A new array is built only for a valid id; the original is never modified.
			if (-1 != updateId) {
				final int NUM_ELEMENTS = original.length();
				rtnVal = new JSONArray();
				for(int i = 0; i < NUM_ELEMENTS; i++) {
					try {
						// getJSONObject() throws for non-object elements, which are then left out,
						// so the result can be shorter than the original.
						JSONObject curElementObj = original.getJSONObject(i);
                    	if (curElementObj != null) {
                        	long curId = curElementObj.optLong("id", -1);  
							if (-1 == curId) {
								// element without an id is kept as is
								Logger.logInfo("JSONUtils", ("jsonArrayUpdateElementById -- " 
										   + "not all elements have 'id's !"));
								rtnVal.put(curElementObj);
							}
							else if (curId != updateId) {
								rtnVal.put(curElementObj);
							}
							else {
								// Every element with the matching id is replaced, not only the
								// first.
								rtnVal.put(newContents); // replace with updated contents
							}
                    	}
                	}
					catch	(Exception ex) {
                    	Logger.logWarning("JSONUtils", ("problem searching " + 
                    		"'original' in jsonArrayUpdateElementById [2]"), ex);
                	}
				} // for
			} // goodUpdate			
		} // original != null
		
		return rtnVal;		
	}
}
