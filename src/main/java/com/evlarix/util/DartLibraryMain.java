/*
 * Prints build attributes from the manifests of the dartlibrary and dartlibrary-core jars found on
 * the classpath, then the database schema version from KDSmartDatabaseUpgrader. main gathers the
 * results through getManifestAttributes, passing it a URL filter and a consumer. The consumer
 * records each jar's URL path and merges its attributes into one ordered map. The output shows
 * either every key with -a or a fixed short list. A jar header line stands in for the path key.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;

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
	 * Each marker ends with the '!' that separates the jar file from the entry in a jar: URL, so
	 * only jars with exactly these names match.
	 */
	private static final String[] JARS = {
		"/dartlibrary.jar!",
		"/dartlibrary-core.jar!"
	};
	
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
		
		final Map<String,String> result = new LinkedHashMap<>();
		
		Biconsumer<URL,EEither<IOException,Attributes>> consumer = new Biconsumer<URL,EEither<IOException,Attributes>>() {

			@Override
			public void accept(URL url, EEither<IOException, Attributes> either) {
				if (either.isRight()) {
					// Each matching manifest overwrites the path entry, so after the scan it holds
					// the path of the last jar read. The attributes of both jars merge into the
					// same map, and later values win.
					String path = url.getPath();
					result.put("path", path);
					
					Attributes mainAttributes = either.right();
					for (Object key : mainAttributes.keySet()) {
						Object value = mainAttributes.get(key);
						String ks = key.toString();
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
					String url_s = url.toString();
					for (String jar : JARS) {
						if (url_s.contains(jar)) return true;
					}
					return false;
				}
			};
			getManifestAttributes(DartLibraryMain.class.getClassLoader(), predicate,consumer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Catching Throwable also covers errors raised while loading the upgrader class, which are
		// not Exceptions. Either way, the attributes are still printed afterwards.
		try {
			System.out.println("KDSmartDatabaseUpgrader.DATABASE_VERSION="+KDSmartDatabaseUpgrader.DATABASE_VERSION);
		} catch (Throwable e) {
			System.err.println(e.getClass().getName()+": "+e.getMessage());
		}
		
		Collection<String> showKeys = result.keySet();
		if (!all) {
			showKeys = Arrays.asList(
					"path",
					"DartLibraryVersion",
					"Build-Date",
					"Built-By"
					);
		}
		for (String k : showKeys) {
			String v = result.get(k);
			if (v != null) {
				// For a path such as file:/lib/dartlibrary.jar!/META-INF/MANIFEST.MF, the text
				// before '!' is split on '/'. The last piece gives the header "----
				// dartlibrary.jar ----". A path without '!', or one starting with it, prints
				// nothing.
				if ("path".equals(k)) {
					int pos = v.indexOf('!');
					if (pos > 0) {
						String[] parts = v.substring(0, pos).split("/");
						System.out.println("---- " + parts[parts.length-1] + " ----");
					}
				}
				else {
					System.out.println(k+": "+v);
				}
			}
		}
	}

	public static void getManifestAttributes(
			ClassLoader classLoader, 
			Pred<URL> predicate,
			Biconsumer<URL,EEither<IOException,Attributes>> consumer) throws IOException {
		
		Enumeration<URL> url_enum;
		try {
			// Finds every META-INF/MANIFEST.MF the loader can see, across all jars and
			// directories.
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
					// loop continues.
					consumer.accept(url, EEither.<IOException,Attributes>left(e));
				}				
			}
		}
	}

}
