package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.EnvironmentProvider;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.MessageIdProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.csvio.ImportAsResourceIdProvider;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.ormlite.OrmliteKDSmartDatabase;
import com.evlarix.util.LogProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the exchange server over an SQLite database file, the way the app does on a device:
 * <pre>
 * Kds2xServerMain DATABASE_FILE [--port N] [--kdx-host HOST] [--kdx-port N]
 *                 [--serial SERIAL] [--operator NAME] [--name DEVICE_NAME] [--size DEVICE_SIZE]
 * </pre>
 * Defaults: port 11419 (DEFAULT_KDSMART_PORT), exchange program at 127.0.0.1:11424
 * (DEFAULT_KDXCHANGE_PORT), serial KDXS-0001, no operator, this computer's host name, size
 * "unknown".
 * <p>
 * The database file is created when it does not exist; its pictures and music folders are
 * "&lt;name&gt;_pictures" and "&lt;name&gt;_music" beside it. The device announces itself to the
 * exchange program (/connect), starts the server on every local address and tells the exchange
 * program where it is (/start). Only requests from the exchange program's address that carry the
 * serial are served. It runs until the exchange program sends /disconnect or until it is stopped
 * (Ctrl-C).
 */
public class Kds2xServerMain {

	private static final String TAG = Kds2xServerMain.class.getSimpleName();

	private static final String USAGE = "usage: " + TAG
			+ " DATABASE_FILE [--port N] [--kdx-host HOST] [--kdx-port N]"
			+ " [--serial SERIAL] [--operator NAME] [--name DEVICE_NAME] [--size DEVICE_SIZE]";

	/** The server listens on all local addresses. */
	private static final String ALL_ADDRESSES = "0.0.0.0";

	/** This program is not the KDSmart app, so it has no KDSmart version code. */
	private static final int NO_KDSMART_VERSION_CODE = 0;

	public static void main(String[] args) throws IOException, InterruptedException {
		String databasePath = null;
		int port = Kds2xServer_v1.DEFAULT_KDSMART_PORT;
		String kdxHost = "127.0.0.1";
		int kdxPort = Kds2xServer_v1.DEFAULT_KDXCHANGE_PORT;
		String serial = "KDXS-0001";
		String operator = null;
		String deviceName = null;
		String deviceSize = "unknown";

		try {
			for (int i = 0; i < args.length; ++i) {
				String arg = args[i];
				if (! arg.startsWith("--")) {
					if (databasePath != null) {
						throw new IllegalArgumentException("only one database file: " + arg);
					}
					databasePath = arg;
					continue;
				}
				if (i + 1 >= args.length) {
					throw new IllegalArgumentException("missing value for " + arg);
				}
				String value = args[++i];
				switch (arg) {
				case "--port":     port = Integer.parseInt(value); break;
				case "--kdx-host": kdxHost = value; break;
				case "--kdx-port": kdxPort = Integer.parseInt(value); break;
				case "--serial":   serial = value; break;
				case "--operator": operator = value; break;
				case "--name":     deviceName = value; break;
				case "--size":     deviceSize = value; break;
				default:
					throw new IllegalArgumentException("unknown option " + arg);
				}
			}
			if (databasePath == null) {
				throw new IllegalArgumentException("no database file");
			}
		}
		catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			System.exit(2);
		}

		if (deviceName == null) {
			deviceName = InetAddress.getLocalHost().getHostName();
		}
		// The server compares the exchange program's address with each request's remote address,
		// so a host name is turned into its address.
		String kdxAddress = InetAddress.getByName(kdxHost).getHostAddress();

		LogProvider logProvider = new ConsoleLogProvider();
		KDSmartPreferencesProvider preferences = new PlainPreferencesProvider();
		TraitValueTypeResourceProvider traitValueTypeResourceProvider = new PlainTraitValueTypeResourceProvider();

		File databaseFile = new File(databasePath).getAbsoluteFile();
		File folder = databaseFile.getParentFile();
		final KDSmartDatabase database = openDatabase(databaseFile, serial, logProvider);
		final AtomicBoolean databaseOpen = new AtomicBoolean(true);
		logProvider.i(TAG, "Database " + databaseFile.getPath());

		final Kds2xServer_v1 kds2x = new Kds2xServer_v1(new LoggingStateChangeListener(logProvider), serial);
		kds2x.setKdx2sApi(new DatabaseKdx2sApi(database, logProvider, new FolderEnvironmentProvider(folder)));

		String connect = new Kds2xServer_v1.ConnectRequest(serial, deviceName, deviceSize, operator).asRequestString();
		try {
			String reply = get(new URL("http://" + kdxAddress + ":" + kdxPort + connect));
			logProvider.i(TAG, "Exchange program replied to " + Kds2xServer_v1.ConnectRequest.BASE_URL + ": " + reply);
		}
		catch (IOException e) {
			logProvider.e(TAG, "Exchange program not reached at " + kdxAddress + ":" + kdxPort, e);
			database.shutdown();
			System.exit(1);
		}

		kds2x.startServer(ALL_ADDRESSES, port, kdxAddress, kdxPort, traitValueTypeResourceProvider,
				logProvider, preferences, TAG);

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (kds2x.getServiceState() != Kds2xServer_v1.ServiceState.NO_SERVICE) {
					kds2x.stopServer(logProvider);
				}
				if (databaseOpen.getAndSet(false)) {
					database.shutdown();
				}
			}
		});

		// /disconnect, a refused /start and the shutdown hook all stop the server.
		while (kds2x.getServiceState() != Kds2xServer_v1.ServiceState.NO_SERVICE) {
			Thread.sleep(250);
		}
		if (databaseOpen.getAndSet(false)) {
			database.shutdown();
		}
		logProvider.i(TAG, "Server stopped");
	}

	/**
	 * @return the body of the reply
	 * @throws IOException also when the status is not 2xx
	 */
	private static String get(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				String line;
				while (null != (line = reader.readLine())) {
					sb.append(line);
				}
			}
			finally {
				reader.close();
			}
			return sb.toString();
		}
		finally {
			conn.disconnect();
		}
	}

	/**
	 * Opens, or creates, the SQLite database in the file, with its media folders
	 * "&lt;name&gt;_pictures" and "&lt;name&gt;_music" beside it.
	 */
	public static KDSmartDatabase openDatabase(File databaseFile, String serial, LogProvider logProvider)
			throws IOException {
		String name = databaseFile.getName();
		int dot = name.lastIndexOf('.');
		String baseName = dot > 0 ? name.substring(0, dot) : name;
		File folder = databaseFile.getParentFile();
		return new OrmliteKDSmartDatabase(
				name,
				databaseFile,
				new File(folder, baseName + "_pictures"),
				new File(folder, baseName + "_music"),
				logProvider,
				new PlainMessageIdProvider(),
				new PlainPreferencesProvider(),
				new PlainImportAsResourceIdProvider(),
				new PlainTraitValueTypeResourceProvider(),
				serial,
				NO_KDSMART_VERSION_CODE);
	}

	/**
	 * Writes "LEVEL/tag: message" lines, and the stack trace of a given exception, to standard
	 * error.
	 */
	public static class ConsoleLogProvider implements LogProvider {

		private static synchronized void log(String level, String tag, String msg, Throwable t) {
			System.err.println(level + "/" + tag + ": " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}

		@Override public void e(String tag, String msg) { log("E", tag, msg, null); }
		@Override public void e(String tag, String msg, Exception e) { log("E", tag, msg, e); }
		@Override public void e(String tag, String msg, Throwable t) { log("E", tag, msg, t); }

		@Override public void w(String tag, String msg) { log("W", tag, msg, null); }
		@Override public void w(String tag, String msg, Exception e) { log("W", tag, msg, e); }
		@Override public void w(String tag, String msg, Throwable t) { log("W", tag, msg, t); }

		@Override public void d(String tag, String msg) { log("D", tag, msg, null); }
		@Override public void d(String tag, String msg, Exception e) { log("D", tag, msg, e); }

		@Override public void i(String tag, String msg) { log("I", tag, msg, null); }
		@Override public void i(String tag, String msg, Exception e) { log("I", tag, msg, e); }

		@Override public void wtf(String tag, String msg) { log("WTF", tag, msg, null); }
		@Override public void wtf(String tag, String msg, Exception e) { log("WTF", tag, msg, e); }
	}

	/**
	 * Reports what the server tells: requests, state changes and the disconnect.
	 */
	static class LoggingStateChangeListener implements Kds2xServer_v1.StateChangeListener {

		private final LogProvider logProvider;

		LoggingStateChangeListener(LogProvider logProvider) {
			this.logProvider = logProvider;
		}

		@Override
		public void stateChanged(Object source, Kds2xServer_v1.ServiceState serviceState) {
			logProvider.i(TAG, "State: " + serviceState);
		}

		@Override
		public void report(String message, Throwable t) {
			if (t == null) {
				logProvider.i(TAG, message);
			}
			else {
				logProvider.w(TAG, message, t);
			}
		}

		@Override
		public void disconnected(String why) {
			logProvider.i(TAG, "Disconnected: " + why);
		}
	}

	/**
	 * The English title of each progress section, made from its name: "Gathering traits".
	 */
	static class PlainMessageIdProvider implements MessageIdProvider {
		@Override
		public String getMessage(MessageId id) {
			String words = id.name().replace('_', ' ').toLowerCase();
			return Character.toUpperCase(words.charAt(0)) + words.substring(1);
		}
	}

	/**
	 * Every heading is the built-in one.
	 */
	static class PlainImportAsResourceIdProvider implements ImportAsResourceIdProvider {
		@Override
		public String getStringResource(ImportAs importAs) {
			return null;
		}
	}

	/**
	 * No preference is read.
	 */
	static class PlainPreferencesProvider implements KDSmartPreferencesProvider {
	}

	/**
	 * Nothing is asked of it.
	 */
	static class PlainTraitValueTypeResourceProvider implements TraitValueTypeResourceProvider {
	}

	/**
	 * The "external storage" is the database's folder, and always there.
	 */
	static class FolderEnvironmentProvider implements EnvironmentProvider {

		private final File folder;

		FolderEnvironmentProvider(File folder) {
			this.folder = folder;
		}

		@Override
		public boolean isExternalStorageMounted(boolean writable) {
			return true;
		}

		@Override
		public File getExternalStorageDirectory() {
			return folder;
		}

		@Override
		public File getExternalStoragePublicDirectory(String type) {
			return new File(folder, type);
		}
	}
}
