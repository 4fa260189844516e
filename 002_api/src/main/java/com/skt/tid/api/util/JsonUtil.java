/*
 * Converts between JSON text and Java objects with Jackson, creating a new ObjectMapper on each
 * call. Each Jackson failure is rethrown as a plain Exception whose message begins with the
 * Jackson exception's type name; only the message text of the original is kept.
 */
package com.skt.tid.api.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtil {
	
	/**
	 * The TypeReference is raw and the result is cast unchecked, so a mismatched target type fails
	 * with ClassCastException where the caller assigns the result.
	 */
	public static <T> T jsonToBean(String jsonStr, TypeReference typeRef) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return (T) mapper.readValue(jsonStr, typeRef);
		} catch (JsonParseException e) {
			throw new Exception("JsonParseException Error : "+e.getMessage());
		} catch (JsonMappingException e) {
			throw new Exception("JsonMappingException Error : "+e.getMessage());
		} catch (IOException e) {
			throw new Exception("IOException Error : "+e.getMessage());
		}
	}
	
	public static <T> T jsonToBean(String jsonStr, Class<T> clazz) throws Exception{
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(jsonStr, clazz);
		} catch (JsonParseException e) {
			throw new Exception("JsonParseException Error : "+e.getMessage());
		} catch (JsonMappingException e) {
			throw new Exception("JsonMappingException Error : "+e.getMessage());
		} catch (IOException e) {
			throw new Exception("IOException Error : "+e.getMessage());
		}
	}
	
	public static String beanToJson(Object obj) throws Exception{
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			// The output is pretty-printed with line breaks and indentation, and callers send it
			// unchanged.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString( obj );
		} catch (JsonGenerationException e) {
			throw new Exception("JsonGenerationException Error : "+e.getMessage());
		} catch (JsonMappingException e) {
			throw new Exception("JsonMappingException Error : "+e.getMessage());
		} catch (IOException e) {
			throw new Exception("IOException Error : "+e.getMessage());
		}
	}
}
