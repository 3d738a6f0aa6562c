/*
 * Builds Gson configurations for the database entities. newGsonBuilder returns a GsonBuilder that
 * already carries STRATEGY and paired write/read adapters for SourceEntityReference and
 * TrialLayout, and can optionally set a date pattern. addDateAsLong can then be applied to such a
 * builder to store Date values as epoch milliseconds. Each adapter writes its type as one JSON
 * primitive, so reading that JSON back needs a builder with the same adapters.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SourceEntityReference;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;

public class JsonUtil {
		
	/**
	 * A field is skipped only when it is transient, Gson reports its declared type as
	 * PlotOrSpecimen, and its name is not commentIds. For every other field and every class this
	 * strategy answers false.
	 */
	public static final ExclusionStrategy STRATEGY = new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			boolean toBeSkipped = false;
			if(f.hasModifier(Modifier.TRANSIENT))  {
				if(PlotOrSpecimen.class == f.getDeclaredClass())
					toBeSkipped = !"commentIds".equals(f.getName());
				
			}
			
			return toBeSkipped;
		}
		@Override
		public boolean shouldSkipClass(Class<?> aClass) {
			return false;
		}
	};
	
	/**
	 * Writes a layout as one JSON string produced by TrialLayout.serialise.
	 * TrialLayoutDeserializer reverses it, so the two must stay paired.
	 */
	public static class TrialLayoutSerializer implements JsonSerializer<TrialLayout> {
		public JsonElement serialize(TrialLayout src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(TrialLayout.serialise(src));
		}
	}
	
	/**
	 * Writes the enum constant's name as a plain JSON string, which is the form
	 * SourcEntityRefDeserializer matches against.
	 */
	public static class SourcEntityRefSerializer implements JsonSerializer<SourceEntityReference> {
		public JsonElement serialize(SourceEntityReference src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.name());
		}
	}
	
	/**
	 * Reads a JSON string and returns the constant whose name matches it exactly, including case.
	 * It returns null when no constant matches. An IllegalArgumentException is printed and
	 * rethrown unchanged.
	 */
	public static class SourcEntityRefDeserializer implements JsonDeserializer<SourceEntityReference> {
		@Override
		public SourceEntityReference deserialize(JsonElement json, Type type,  JsonDeserializationContext jdc) throws JsonParseException {
			try {
				String jsonStr = json.getAsJsonPrimitive().getAsString();
				SourceEntityReference toRet = null;
				for(SourceEntityReference er: SourceEntityReference.values()) {
					if(er.name().equals(jsonStr))
						toRet =  er;
				}
				return toRet;
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}	
				
	/**
	 * Expects a JSON primitive holding text from TrialLayout.serialise. An
	 * IllegalArgumentException is printed and rethrown unchanged.
	 */
	public static class TrialLayoutDeserializer implements JsonDeserializer<TrialLayout> {
		@Override
		public TrialLayout deserialize(JsonElement json, Type type,  JsonDeserializationContext jdc) throws JsonParseException {
			try {
				return TrialLayout.deserialise(json.getAsJsonPrimitive().getAsString());
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}	
	
	/**
	 * Writes a Date as its millisecond count from the epoch and reads one back from a JSON number.
	 * For example, new Date(1500) becomes 1500 and 1500 becomes new Date(1500).
	 */
	public static void addDateAsLong(GsonBuilder builder) {
		JsonSerializer<Date> ser = new JsonSerializer<Date>() {
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				return src == null ? null : new JsonPrimitive(src.getTime());
			}
		};

		JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context) throws JsonParseException {
				if(null != json) {
					long asLong = json.getAsLong();
					System.out.println(asLong);
				}
				return json == null ? null : new Date(json.getAsLong());
			}
		};
		
		// Gson combines the two registrations for Date, one handling writing and the other
		// reading.
		builder.registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser);
	}
	
	
	/**
	 * Gives the builder with Gson's default date handling, because a null pattern skips
	 * setDateFormat.
	 */
	public static GsonBuilder newGsonBuilder() {
		return newGsonBuilder(null);
	}
	/**
	 * Use the JsonUtil.addDateAsLong() method if a date format is not suitable
	 */
	public static GsonBuilder newGsonBuilder(String dateFormat) {
		GsonBuilder builder = new GsonBuilder();
		// A null or empty pattern leaves Gson's default date format in place.
		if(null != dateFormat && !dateFormat.isEmpty()) {
			builder.setDateFormat(dateFormat);
		}
		// Every builder gets the same exclusion strategy and adapters. Callers can still add more,
		// such as addDateAsLong, before create().
		builder.setExclusionStrategies(STRATEGY);
		builder.registerTypeAdapter(SourceEntityReference.class, new SourcEntityRefSerializer());
		builder.registerTypeAdapter(SourceEntityReference.class, new SourcEntityRefDeserializer());
		
		builder.registerTypeAdapter(TrialLayout.class, new TrialLayoutSerializer());
		builder.registerTypeAdapter(TrialLayout.class, new TrialLayoutDeserializer());
		
		return builder;
	}

}
