/*
 * Prints build attributes from the main section of the manifest of each classpath jar whose URL
 * contains the dartlib4agro.jar marker. main gathers the results through getManifestAttributes,
 * passing it a URL filter and a consumer. The consumer merges each manifest's attributes into one
 * ordered map and reports each read error. Output is the whole map with -a, or three fixed keys
 * otherwise.
 */
package com.evlarix.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class DartLibraryMain {

	/**
	 * The trailing '!' is the separator a jar: URL puts between the jar file and the entry path,
	 * so only a manifest inside a jar of exactly this name matches.
	 */
	private static final String JAR = "/dartlib4agro.jar!";
	
	interface Pred<T> {
		boolean test(T t);
	}
	
	interface Biconsumer<T,U> {
		void accept(T t, U u);
	}
	
	/**
	 * Carries either an error (left) or a value (right); isRight is true whenever left is null, so
	 * it is the opposite of isLeft.
	 */
	static class EEither<L,R> {

		private final L left;
		private final R right;
		
		public static <L,R> EEither<L,R> left(L l) {
			return new EEither<L,R>(l,null);
		}
		
		public static <L,R> EEither<L,R> right(R r) {
			return new EEither<L,R>(null,r);
		}
		
		protected EEither(L l, R r) {
			this.left = l;
			this.right = r;
		}
		
		@Override
		public String toString() {
			return left!=null ? "Left:"+left : "Right:"+right;
		}
		
		public L left() {
			return left;
		}
		
		public boolean isLeft() {
			return left != null;
		}
		
		public R right() {
			return right;
		}
		
		public boolean isRight() {
			return left == null;
		}
		
	}
	
	public static void main(String[] args) {
		boolean all = false;
		// Any argument other than -a ends the program with status 1 before any manifest is read.
		for (String a : args) {
			if ("-a".equals(a)) {
				all = true;
			}
			else {
				System.err.println("?Invalid option: "+a);
				System.exit(1);
			}
		}
		
		
		// Insertion order is kept, so -a prints keys in the order first seen; a key repeated by a
		// later manifest keeps its place but takes the later value.
		final Map<String,String> result = new LinkedHashMap<>();
		
		Biconsumer<URL,EEither<IOException,Attributes>> consumer = new Biconsumer<URL,EEither<IOException,Attributes>>() {

			@Override
			public void accept(URL url, EEither<IOException, Attributes> either) {
				if (either.isRight()) {
					Attributes mainAttributes = either.right();
					for (Object key : mainAttributes.keySet()) {
						Object value = mainAttributes.get(key);
						String ks = key.toString();
						// Main-Class is left out of the printed attributes.
						if (! "Main-Class".equals(ks)) {
							result.put(ks, value==null ? "" : value.toString());
						}
					}
					
				}
				else {
					System.err.println("Manifest Error: "+url);
					System.err.println(either.left().getMessage());
				}
			}
		};
		
		try {
			Pred<URL> predicate = new Pred<URL>() {
				@Override
				public boolean test(URL url) {
					return url.toString().contains(JAR);
				}
			};
			getManifestAttributes(DartLibraryMain.class.getClassLoader(), predicate,consumer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Collection<String> showKeys = result.keySet();
		if (!all) {
			// Without -a only these keys are printed, in this order, and any key missing from the
			// map is skipped.
			showKeys = Arrays.asList(
					"DartLibraryVersion",
					"Build-Date",
					"Built-By"
					);
		}
		for (String k : showKeys) {
			String v = result.get(k);
			if (v != null) System.out.println(k+": "+v);
		}
	}

	public static void getManifestAttributes(
			ClassLoader classLoader, 
			Pred<URL> predicate,
			Biconsumer<URL,EEither<IOException,Attributes>> consumer) throws IOException {
		
		Enumeration<URL> url_enum;
		try {
			// Finds every META-INF/MANIFEST.MF the loader can see, across all jars and
			// directories, not just the first.
			url_enum = classLoader.getResources("META-INF/MANIFEST.MF");
		} catch (IOException e) {
			throw e;
		}

		while (url_enum.hasMoreElements()) {
			URL url = url_enum.nextElement();
			if (predicate.test(url)) {
				try (InputStream in = url.openStream()) {

					Manifest manifest = new Manifest(in);
					Attributes mainAttributes = manifest.getMainAttributes();
					consumer.accept(url, EEither.<IOException,Attributes>right(mainAttributes));

				} catch (IOException e) {
					// A failed read of one manifest goes to the consumer as a left value and the
					// loop moves on to the next URL.
					consumer.accept(url, EEither.<IOException,Attributes>left(e));
				}				
			}
		}
	}

}
