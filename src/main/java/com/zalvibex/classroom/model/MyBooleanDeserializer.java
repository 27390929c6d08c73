/*
 * Turns a JSON token into a Boolean for fields that name this class as their deserializer: the
 * string "1" or "true" (after trimming) and the integer 1 give true, and every other token gives
 * false.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class MyBooleanDeserializer extends JsonDeserializer<Boolean> {
    @Override  
    public Boolean getNullValue(){
    	// JSON null maps to false rather than null, so a primitive boolean target never gets null.
    	return Boolean.FALSE;
    }
    
    @Override
    public Boolean deserialize(JsonParser parser,
		    DeserializationContext context)
		    throws IOException, JsonProcessingException {
    	JsonToken jt = parser.getCurrentToken();
    	if (jt == JsonToken.VALUE_STRING) {
    		// The match is case-sensitive, so " TRUE " trims to "TRUE" and yields false.
    		final String text = parser.getText().trim();
    		// "1" or "true" as text means true
		    if ("1".equals(text) || "true".equals(text)) {  
		       return Boolean.TRUE;  
		    }  
    	} else if (jt == JsonToken.VALUE_NUMBER_INT) {  
    		// 1 for Java true, otherwise false  
    		if (1 == parser.getIntValue()) {  
    			return Boolean.TRUE; 
    		}
    	}  
		return Boolean.FALSE;  
    } 
}
