/*
 * Runs a small embedded HTTP server on the device that answers requests from one kdxchange peer,
 * identified by its IP address, and passes them to a KDX2S_Api for importing work packages,
 * listing or deleting trials, traits and tags, setting lockdown mode and downloading trial data.
 * startServer creates and starts the NanoHTTPD-based Server, then calls the peer's /start URL on a
 * background thread; success moves the state to SERVING, and a failed call stops the server. Each
 * request must come from the peer's address and carry this device's serial, and is then routed by
 * HTTP method and URI prefix, with most replies serialized as JSON. ConnectRequest and
 * StartRequest build and parse the handshake query strings, while state changes and diagnostics go
 * to an optional StateChangeListener. setKdx2sApi must be called before requests arrive, since the
 * handlers use that field without a null check.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.util.Check;
import com.evlarix.util.LogProvider;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Kds2xServer_v1 {

	private static final String TAG = "Kds2xServer";

	/**
	 * Sent by the client-side ConnectRequest constructor; the parsing constructor accepts any
	 * integer and does not compare it with this value.
	 */
	private static final int PROTOCOL_VERSION = 2 ;

	public static final String KDXCHANGE_SERVICE_NAME = "kdxchange";
	public static final String KDXCHANGE_SERVICE_TYPE = "_http._tcp.";
	
	public static final String MIME_JSON = "application/json";
	
	/**
	 * Handshake parameters, built from values by one constructor and parsed from URI parameters by
	 * the other; asRequestString turns them into the query form that the parsing constructor
	 * reads.
	 */
	public static class ConnectRequest {
		public static final String BASE_URL = "/connect";
		public static final String PARAM_VERSION = "version";
		public static final String PARAM_SERIAL = "serial";
		public static final String PARAM_DEVICE_NAME = "name";
		public static final String PARAM_DEVICE_SIZE = "size";
		public static final String PARAM_OPERATOR_NAME = "opname";
		
		public static final String UTF_8 = "UTF-8";
		
		public final int protocolVersion;
		public final String serial;
		public final String deviceName;
		public final String deviceSize;
		public final String operatorName;
		
		/**
		 * Always stamps the current PROTOCOL_VERSION and turns a null operator name into an empty
		 * string, so asRequestString later leaves the opname parameter out.
		 */
		public ConnectRequest(String serial, String deviceName, String deviceSize,
				String operatorName) 
		{
			this.protocolVersion = PROTOCOL_VERSION;
			this.serial = serial;
			this.deviceName = deviceName;
			this.deviceSize = deviceSize;
			this.operatorName = operatorName == null ? "" : operatorName;
		}
		
		/**
		 * The version, serial, name and size parameters are required and must be non-empty; opname
		 * is optional and defaults to an empty string. The missing-version exception is raised
		 * inside the try but is not a NumberFormatException, so it passes through unchanged; a
		 * version of "abc" instead gives "Invalid version='abc'".
		 */
		public ConnectRequest(Map<String,String> uriParams) throws InvalidRequestException {
			String vs = uriParams.get(PARAM_VERSION);
			try {
				if (Check.isEmpty(vs)) {
					throw new InvalidRequestException("missing parameter "+PARAM_VERSION);
				}
				protocolVersion = Integer.valueOf(vs);

			} catch (NumberFormatException e) {
				throw new InvalidRequestException("Invalid "+PARAM_VERSION+"='"+vs+"'");
			}
				
			this.serial = uriParams.get(PARAM_SERIAL);
			if (Check.isEmpty(serial)) {
				throw new InvalidRequestException("missing parameter "+PARAM_SERIAL);
			}
			
			this.deviceName = uriParams.get(PARAM_DEVICE_NAME);
			if (Check.isEmpty(deviceName)) {
				throw new InvalidRequestException("missing parameter "+PARAM_DEVICE_NAME);
			}

			this.deviceSize = uriParams.get(PARAM_DEVICE_SIZE);
			if (Check.isEmpty(deviceSize)) {
				throw new InvalidRequestException("missing parameter "+PARAM_DEVICE_SIZE);
			}
			
			String opname = uriParams.get(PARAM_OPERATOR_NAME);
			this.operatorName = opname == null ? "" : opname;
		}

		/**
		 * The LinkedHashMap keeps the parameters in insertion order, and every value except the
		 * version is URL-encoded as UTF-8. For example, serial "A 1", name "Tab", size "10in" and
		 * no operator give /connect?version=2&serial=A+1&name=Tab&size=10in, since URLEncoder
		 * turns a space into '+'.
		 */
		public String asRequestString() throws UnsupportedEncodingException {
			Map<String,String> params = new LinkedHashMap<>();
			params.put(PARAM_VERSION, Integer.toString(protocolVersion));
			params.put(PARAM_SERIAL, URLEncoder.encode(serial, UTF_8));
			params.put(PARAM_DEVICE_NAME, URLEncoder.encode(deviceName, UTF_8));
			params.put(PARAM_DEVICE_SIZE, URLEncoder.encode(deviceSize, UTF_8));
			if (! Check.isEmpty(operatorName)) {
				params.put(PARAM_OPERATOR_NAME, URLEncoder.encode(operatorName, UTF_8));
			}
			StringBuilder sb = new StringBuilder(BASE_URL);
			// The first parameter is joined with '?' and each later one with '&'.
			char sep = '?';
			for (String key : params.keySet()) {
				sb.append(sep).append(key).append('=').append(params.get(key));
				sep = '&';
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return "ConnectRequest[" + protocolVersion + "/" + serial + "/" + deviceName + "/" + deviceSize + "]";
		}
	}
	
	/**
	 * Tells the kdxchange peer which local port this device's server listens on; startServer sends
	 * it right after the server starts.
	 */
	public static class StartRequest {
		public static final String BASE_URL = "/start";
		public static final String PARAM_PORT = "port";
		public static final String PARAM_FROM_WHERE = "fromWhere";
		
		public final int port;
		public final String fromWhere;
		
		public StartRequest(int port, String fromWhere) {
			this.port = port;
			this.fromWhere = fromWhere;
		}

		/**
		 * Port is required and must parse as an int; fromWhere is optional and stays null when
		 * absent.
		 */
		public StartRequest(Map<String,String> uriParams) throws InvalidRequestException {
			String s = uriParams.get(PARAM_PORT);
			if (Check.isEmpty(s)) {
				throw new InvalidRequestException("missing parameter "+PARAM_PORT);
			}
			try {
				this.port = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new InvalidRequestException("Invalid port number: "+s);
			}
			this.fromWhere = uriParams.get(PARAM_FROM_WHERE);
		}
		
		/**
		 * For port 11419 and fromWhere "scan" this gives /start?port=11419&fromWhere=scan; the
		 * values are appended as they are, without URL encoding.
		 */
		public String asRequestString() {
			return BASE_URL + "?" + PARAM_PORT + "=" + port + "&" + PARAM_FROM_WHERE + "=" + fromWhere;
		}

		@Override
		public String toString() {
			return "StartRequest[port=" + port + "]";
		}
	}

	/**
 	* The serviceState is one of
	* <ul>
	* <li>NULL - not initialized</li>
	* <li>NO_SERVICE - server not present</li>
	* <li>STARTING - in process of starting the server</li>
	* <li>STARTED - server present, not serving</li>
	* <li>SERVING - server present and serving</li>
	* </ul>
	 */
	public enum ServiceState {
		NULL,
		NO_SERVICE,
		STARTING,
		STARTED,
		SERVING;

		/**
		 * True only for the two states in which a server object exists after a finished start.
		 */
		public boolean isActive() {
			return this == STARTED || this == SERVING;
		}
	}

	/**
	 * Last state set by setServiceState; the listener is told only when it changes.
	 */
	private ServiceState serviceState = ServiceState.NO_SERVICE;
	
	public enum KDS2X_ConnectResponse {
		PENDING,
		ALLOWED,
		DISALLOWED;
	}

	/**
	 * Receiver of state changes, free-text progress messages (error is null when purely
	 * informational) and disconnect requests from the peer; the outer class always checks it for
	 * null before calling it.
	 */
	public interface StateChangeListener extends EventListener {

		void stateChanged(Object source, ServiceState serviceState);

		void report(String message, Throwable error);

		void disconnected(String why);
	}

	/**
	 * Non-null from a successful start until stopServer clears it; the notifier thread reads it
	 * without taking the lock, so it copies it into a local before use.
	 */
	private Server server;
	/**
	 * Back end that performs every import, query and delete; it must be set before the server
	 * receives requests.
	 */
	private KDX2S_Api kdx2sApi;
	protected final StateChangeListener stateChangeListener;
	/**
	 * Each request's serial parameter is compared with this value, and the Server constructor
	 * reports it.
	 */
	private final String mySerialNumber;

	public Kds2xServer_v1(StateChangeListener stateChangeListener, String mySerialNumber) {
		this.stateChangeListener = stateChangeListener ;
		this.mySerialNumber = mySerialNumber; 
	}

	public void setKdx2sApi(KDX2S_Api kdx2sApi) {
		this.kdx2sApi = kdx2sApi;
	}

	/**
	 * Derived from the server object, not from the serviceState field: no server gives NO_SERVICE,
	 * a live one SERVING and a stopped one STARTED. STARTING is never returned.
	 */
	public ServiceState getServiceState() {
		ServiceState result ;
		if (server == null) {
			result = ServiceState.NO_SERVICE ;
		}
		else {
			result = server.isAlive() ? ServiceState.SERVING : ServiceState.STARTED;
		}
		return result;
	}

	/**
	 * Synchronized with stopServer so that a start and a stop cannot interleave; a second start
	 * without a stop in between throws IllegalStateException.
	 */
	public synchronized void startServer(
			String ipAddress, 
			int port, 
			String kdxIpAddress,
			int kdxPort,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			LogProvider logProvider,
			KDSmartPreferencesProvider smartPreferencesProvider,
			String fromWhere)
		throws IOException 
	{
		if (server != null) {
			throw new IllegalStateException("Server already started");
		}
		
		setServiceState(ServiceState.STARTING);
		
		Server tmp = new Server(ipAddress, port, kdxIpAddress, traitValueTypeResourceProvider, 
				logProvider, smartPreferencesProvider);
		// start runs before the field is assigned, so if it throws IOException, server stays null
		// and a later call is not refused.
		tmp.start();
		server = tmp;

		// Reports the current field value, which is still STARTING at this point.
		if (stateChangeListener != null) {
			stateChangeListener.stateChanged(this, serviceState);
		}

		// The peer is addressed at kdxIpAddress and kdxPort, while the port carried in the query
		// is this device's listening port.
		URL startUrl = new URL("http://"+kdxIpAddress+":"+kdxPort+new StartRequest(port, fromWhere).asRequestString());
		// The constructor starts its own thread, so startServer returns without waiting for the
		// peer to answer.
		new TellKdxchangeStarted(startUrl, logProvider);
	}

	/**
	 * Tells the peer that the server is up, retrying under the rules given in run, and moves the
	 * state to SERVING or stops the server depending on the outcome.
	 */
	class TellKdxchangeStarted implements Runnable {
		private final URL startUrl;
		private final LogProvider logProvider;

		TellKdxchangeStarted(URL url, LogProvider logProvider) {
			this.startUrl = url;
			this.logProvider = logProvider;
			(new Thread(this)).start();
		}
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			while (true) {
				boolean retry = ! startRequestAccepted(logProvider);

				if (retry) {
					long now = System.currentTimeMillis();
					long elapsedMillis = now - start;
					// Retries happen only while the server exists but is not yet alive, for up to
					// 10 seconds from the first try. A failed connection to a live server stops it
					// and sets server to null, so that case ends the loop. The field is read once, as
					// stopServer may set it to null meanwhile.
					Server s = server;
					retry = s != null && ! s.isAlive() && elapsedMillis < 10*1000 ;
				}
				
				if (! retry) {
					break;
				}
			}
		}

		/**
		 * Succeeds only when the server is alive and the connection yields an input stream; the
		 * body is never read. An HTTP error status makes getInputStream throw, which counts as
		 * failure. A missing or dead server sets NO_SERVICE and returns false without any network
		 * call.
		 */
		private boolean startRequestAccepted(LogProvider logProvider) {
			boolean result = false ;
			Server s = server;
			if (s != null && s.isAlive()) {
				
				boolean success=false;
				InputStream is = null;
				try {
					URLConnection conn = startUrl.openConnection();
					is = conn.getInputStream(); 
					success = true;
				}
				catch (IOException e) {
					if (stateChangeListener != null) {
						stateChangeListener.report(startUrl.toString(), e);
					}
					logProvider.e(TAG, "startRequestAccepted", e);
				}
				finally {
					// The stream is closed even though it is unread, and a failure to close is not
					// treated as a failed request.
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioe) {
							// ignore
						}
					}

					if (success) {
						setServiceState(ServiceState.SERVING);
						result = true ;
					}
					else {
						// stopServer sets server to null, so the caller's retry check sees null
						// and ends its loop.
						stopServer(logProvider);
					}
				}
			}
			else {
				setServiceState(ServiceState.NO_SERVICE);
			}
			return result;
		}

	}

	/**
	 * Compares before assigning so that the listener hears about real transitions only; setting
	 * the same state twice gives one notification.
	 */
	private void setServiceState(ServiceState newState) {
		boolean changed = newState != serviceState;
		serviceState = newState;
		if (changed && stateChangeListener != null) {
			stateChangeListener.stateChanged(this, serviceState);
		}
	}

	/**
	 * Deleting files, stopping the server and resetting the state each sit in their own finally
	 * layer, so the state ends as NO_SERVICE and the field as null even if file cleanup throws. It
	 * is synchronized with startServer, and the notifier thread and the disconnect reply also call
	 * it.
	 */
	public synchronized void stopServer(LogProvider logProvider) {
		logProvider.i(TAG, "stopServer");
		try { 
			if (server != null) {
				try {
					server.deleteFiles();
				}
				
				finally {
					server.stop();
					server = null;
				}
			}
		}
		finally {
			setServiceState(ServiceState.NO_SERVICE);
		}
	}

	/**
	 * NanoHTTPD subclass that accepts requests only from the kdxchange address, checks the serial,
	 * and dispatches by method and path; files it sends are deleted later by deleteFiles.
	 */
	class Server extends NanoHTTPD {

		final String kdxchangeRemoteAddress;
		private final TraitValueTypeResourceProvider traitValTypeResourceProvider;
		private final KDSmartPreferencesProvider smartPreferencesProvider;
		private final LogProvider logProvider;
		
		/**
		 * Trial data files already handed to a response; guarded by this Server's monitor, both in
		 * deleteFiles and where GET_TRIAL_DATA adds to it.
		 */
		private List<File> filesToDelete = new ArrayList<>();

		public Server(String ipAddress, int port, String kdxchangeRemoteAddress,
				      TraitValueTypeResourceProvider traitValueTypeResourceProvider,
				      LogProvider logProvider,
				      KDSmartPreferencesProvider smartPreferencesProvider)
		{
			super(ipAddress, port);
			this.kdxchangeRemoteAddress = kdxchangeRemoteAddress;
			this.logProvider = logProvider;
			this.smartPreferencesProvider = smartPreferencesProvider;
			this.traitValTypeResourceProvider = traitValueTypeResourceProvider;
			if (stateChangeListener != null) {
				stateChangeListener.report("Serving " + ipAddress + ": " + port + " serial="+mySerialNumber, null);
			}
		}
		
		/**
		 * The list is copied and cleared under the lock, and the deletion runs on a new thread, so
		 * neither serve nor stopServer waits on disk work. A file added by one request is deleted
		 * when the next request arrives or when the server stops; deleting it during the same
		 * request would remove it while its stream is still being sent.
		 */
		private synchronized void deleteFiles() {
			final List<File> copy = new ArrayList<>(filesToDelete);
			filesToDelete.clear();
			
			if (! copy.isEmpty()) {
				new Thread() {
					public void run() {
						for (File f : copy) {
							f.delete();
						}
					}
				}.start();
			}
		}
		
		@Override
		public Response serve(IHTTPSession session) {
			deleteFiles();
			
			// NanoHTTPD stores the client's IP address under this pseudo-header; it is compared as
			// an exact string with the configured kdxchange address.
			String remoteAddr = session.getHeaders().get("remote-addr");
			if (stateChangeListener != null) {
				stateChangeListener.report("Request from " + remoteAddr + ": " + session.getUri(), null);
			}

			Response result = null;
			if (kdxchangeRemoteAddress.equals(remoteAddr)) {
				
				// A missing serial parameter gives null, which never equals mySerialNumber and
				// yields "Invalid serial: null".
				String serial = session.getParms().get("serial");
				if (! mySerialNumber.equals(serial)) {
					result = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "Invalid serial: "+serial);
				}
				else {
					Method method = session.getMethod();
					long startMillis = System.currentTimeMillis();
					// PUT and POST share the upload path; methods that are neither read nor upload
					// get 405, and any others get 400.
					switch (method) {
					case PUT:
					case POST:
						result = handlePost(session, logProvider, smartPreferencesProvider);
						break;

					case GET:
						result = handleGet(session, traitValTypeResourceProvider, logProvider, smartPreferencesProvider);
						break;

					case HEAD:
					case OPTIONS:
					case DELETE:
						result = notAllowed(method);
						break;
						
					default:
						result = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "Unknown method: "+method.name());
						break;
					}
					long elapsed = System.currentTimeMillis() - startMillis;
					if (stateChangeListener != null) {
						stateChangeListener.report("time to service = "+elapsed+" ms", null);
					}
				}
			}
			else {
				result = new Response(Status.UNAUTHORIZED, MIME_PLAINTEXT, "Request not from "+kdxchangeRemoteAddress);
			}
			
			// Guards against a handler returning null, which a POST with one uploaded file could
			// do if the back end's import returns a null response path.
			if (result == null) {
				result = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Failed to handle: "+session.getUri());
			}
			
			// Only non-OK outcomes are reported, so a normal exchange logs just the request line
			// and the timing.
			if (stateChangeListener != null && ! Status.OK.equals(result.getStatus())) {
				stateChangeListener.report("result="+result.getStatus(), null);
			}
			return result ;
		}

		private Response handlePost(IHTTPSession session, LogProvider logProvider,
				KDSmartPreferencesProvider smartPreferencesProvider) 
		{
			Response result;
			String uri = session.getUri();
			
			// A trailing slash is added so that "/post/work" and "/post/work/" both match
			// POST_WORK; the test is a prefix match, so deeper paths under it match too.
			String cmd = uri.endsWith("/") ? uri : uri+'/' ;
			if (cmd.startsWith(POST_WORK)) {
				result = handlePostWork(session, logProvider, smartPreferencesProvider);
			}
			else {
				result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, uri);
			}
		
			return result;
		}

		private Response handlePostWork(IHTTPSession session, LogProvider logProvider,
				KDSmartPreferencesProvider smartPreferencesProvider) 
		{
			Map<String,String> files = new HashMap<>();
			try {
				// parseBody puts each uploaded body's temporary file path into files, keyed by
				// form field, and places form fields into the session parameters; the number of
				// files picks the import route below.
				session.parseBody(files);

				Response response;
				switch (files.size()) {
				case 0:
					String workPackage_s = session.getParms().get("workpackage");
					if (workPackage_s == null) {
						response =new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "No files and no 'workpackage'");  
					}
					else {
						response = importWorkpackageJson(session, "workpackage", 
								logProvider, workPackage_s, smartPreferencesProvider);
					}
					break ;
					
				case 1:
					response = null ;
					// The loop takes the single entry and stops; its key, not the uploaded file's
					// own name, is passed on as the file name.
					for (String s : files.keySet()) {
						File f = new File(files.get(s));
						response = importWorkPackageFile(session, s, f, logProvider, smartPreferencesProvider);
						break ;
					}
					break ;
					
				default:
					response =new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "Only 1 file supported");  
					break ;
				}
				return response;
			} 
			catch (IOException ioe) {
				return new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			} 
			catch (ResponseException re) {
				return new Response(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
			}
		}

		/**
		 * A result without databaseTrial counts as failure, and its error list goes back as plain
		 * text; for example, two errors A and B give "Errors: 2", then A and B on their own lines.
		 * On success the reply holds the TrialInfo of the imported trial.
		 */
		private Response importWorkPackageFile(IHTTPSession session, 
				String fileName, File file, LogProvider logProvider,
				KDSmartPreferencesProvider smartPreferencesProvider) throws IOException {

			Response response;
			try {
				WorkPackage workPackage = kdx2sApi.importData(fileName, file, smartPreferencesProvider);
				if (workPackage.databaseTrial == null) {
					StringBuilder error = new StringBuilder();
					if (workPackage.errors.isEmpty()) {
						error.append("Unspecified error");
					}
					else {
						error.append("Errors: ").append(workPackage.errors.size());
						for (String e : workPackage.errors) {
							error.append('\n').append(e);
						}
					}
					response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, error.toString());  
				}
				else {
					KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
					TrialInfo trialInfo = kdx2sApi.getTrialInfoFor(workPackage.databaseTrial.getTrialId());
					ksr.trialInfos.add(trialInfo);

					response = jsonResult(session, ksr);
				}
			}
			catch (PackageImportException e) {
				// The stack trace is written into the body of the response so that the peer sees
				// the full cause of the import failure.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println("Import Error: " + fileName);
				e.printStackTrace(pw);
				pw.close();
				response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, sw.toString());
			}
			return response;
		}

		/**
		 * Deserializes the JSON with the request's date format, imports it, then builds the reply
		 * from whichever of trialInfo, traits, tags, traitBundleMap, tagBundleMap or
		 * trialBundleMap is first non-null, in that order. Non-empty errors (or, for a trial, a
		 * null databaseTrial) give INTERNAL_ERROR; otherwise the reply is JSON, carrying the
		 * warnings when there are any.
		 */
		private Response importWorkpackageJson(IHTTPSession session, String parameterName, 
				LogProvider logProvider,
				String workPackage_s,
				KDSmartPreferencesProvider smartPreferencesProvider) throws IOException {
			Response response;
			try {
				// Throwing here sends an empty string through the PackageImportException handler
				// below, giving the same error format as a failed import.
				if (workPackage_s.isEmpty()) {
					throw new PackageImportException("Empty JSON");
				}
				Gson gson = createGson(session);
				WorkPackage workPackage = gson.fromJson(workPackage_s, WorkPackage.class);

				kdx2sApi.importWorkPackage(workPackage, smartPreferencesProvider);
				KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
				if (workPackage.trialInfo != null) {

					if (workPackage.databaseTrial == null) {
						StringBuilder builder = new StringBuilder("Errors Importing Trial");
						for (String err : workPackage.errors) {
							builder.append(err).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}

					else {
						TrialInfo trialInfo = kdx2sApi.getTrialInfoFor(workPackage.databaseTrial.getTrialId());
						// The reply lists only the trial just imported.
						ksr.trialInfos = Arrays.asList(trialInfo);

						// Warnings are copied only when present, so an import without warnings
						// leaves the field as createEmptyResponse set it.
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}
						response = jsonResult(session, ksr);
					}
				}
				else if (workPackage.traits != null) {
					if (! workPackage.errors.isEmpty()) {
						StringBuilder builder = new StringBuilder("Errors Importing Traits");
						for (String e : workPackage.errors) {
							builder.append(e).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}
					else {
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}
						response = jsonResult(session, ksr);
					}
				}
				else if (workPackage.tags != null) {
					if (! workPackage.errors.isEmpty()) {
						StringBuilder builder = new StringBuilder("Errors Importing Tags");
						for (String e : workPackage.errors) {
							builder.append(e).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}
					else {
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}
						response = jsonResult(session, ksr);
					}
				}
				else if (workPackage.traitBundleMap != null) {
					if (! workPackage.errors.isEmpty()) {
						StringBuilder builder = new StringBuilder("Errors Importing TraitBundles");
						for (String e : workPackage.errors) {
							builder.append(e).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}
					else {
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}
						response = jsonResult(session, ksr);
					}
				}
				else if (workPackage.tagBundleMap != null) {
					if (! workPackage.errors.isEmpty()) {
						StringBuilder builder = new StringBuilder("Errors Importing TagBundles");
						for (String e : workPackage.errors) {
							builder.append(e).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}
					else {
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}
						response = jsonResult(session, ksr);
					}
				}
				else if (workPackage.trialBundleMap != null) {
					if (! workPackage.errors.isEmpty()) {
						StringBuilder builder = new StringBuilder("Errors Importing TrialBundles");
						for (String e : workPackage.errors) {
							builder.append(e).append("\n");
						}
						response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, builder.toString());
					}
					else {
						if (! workPackage.warnings.isEmpty()) {
							ksr.warnings = workPackage.warnings;
						}

						response = jsonResult(session, ksr);
					}
				}
				else {
					// None of the six sections was present in the JSON.
					response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Invalid request");					
				}
			}
			catch (JsonSyntaxException e) {
				logProvider.e(TAG, "importWorkpackageJson", e);
				response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Invalid workpackage: "+e.getMessage());
			}
			catch (PackageImportException e) {
				logProvider.w(TAG, "importWorkpackageJson", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println("Import Error: " + e.getMessage());
				e.printStackTrace(pw);
				pw.close();
				response = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, sw.toString());
			} 
			return response;
		
		}

		/**
		 * Handle a GET request using the session URL - which indicates which action is requested.
		 */
		private Response handleGet(IHTTPSession session, 
				TraitValueTypeResourceProvider traitValueTypeResourceProvider, LogProvider logProvider,
				KDSmartPreferencesProvider smartPreferencesProvider) 
		{
			Response result;

			// Any IOException from routing, including an invalid or missing id from collectIds,
			// becomes INTERNAL_ERROR with the exception's message as the body, e.g. "No valid
			// ids".
			try {
				result = createGetResponse(session, traitValueTypeResourceProvider, logProvider, smartPreferencesProvider);
			} 
			catch (IOException e) {
				result = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
			}
			return result;
		}

		/**
		 * Routes on the URI after a trailing slash is added, checking each constant in turn as a
		 * prefix; the first match wins. Most branches serialize a KdsmartServerResponse from the
		 * back end, while trial data is streamed as a zip file.
		 */
		private Response createGetResponse(IHTTPSession session, 
				TraitValueTypeResourceProvider traitValueTypeResourceProvider,
				LogProvider logProvider,
				KDSmartPreferencesProvider preferences) throws IOException
		{
			Response result;
			String uri = session.getUri();
			String cmd = uri.endsWith("/") ? uri : uri+'/' ;
			
			// Here the ids are optional, so a request without id passes an empty array to
			// getTrialInfos; the delete routes instead require at least one id.
			if (cmd.startsWith(GET_TRIALS)) {
				result = jsonResult(session, kdx2sApi.getTrialInfos(collectIds(session, true)));
			}
			else if (cmd.startsWith(GET_TAG_BUNDLES)) {
				result = jsonResult(session, kdx2sApi.getTagBundles());
			}
			else if (cmd.startsWith(GET_TRAIT_BUNDLES)) {
				result = jsonResult(session, kdx2sApi.getTraitBundles());
			}
			else if (cmd.startsWith(GET_TRIAL_BUNDLES)) {
				result = jsonResult(session, kdx2sApi.getTrialBundles());
			}
			else if (cmd.startsWith(DELETE_TRIALS)) {
				result = jsonResult(session, kdx2sApi.deleteTrials(collectIds(session)));
			}
			else if (cmd.startsWith(GET_TRAITS)) {
				result = jsonResult(session, kdx2sApi.getTraits());
			}
			else if (cmd.startsWith(DELETE_TRAITS)) {
				result = jsonResult(session, kdx2sApi.deleteTraits(collectIds(session)));
			}
			else if (cmd.startsWith(GET_TAGS)) {
				result = jsonResult(session, kdx2sApi.getTags());
			}
			else if (cmd.startsWith(DELETE_TAGS)) {
				result = jsonResult(session, kdx2sApi.deleteTags(collectIds(session)));
			}
			else if (cmd.startsWith(GET_LOCKDOWN)) {
				// Builds the reply by hand rather than through jsonResult, with the same JSON type
				// and serializer.
				KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
				ksr.lockdownMode = kdx2sApi.getLockdownMode();
				
				String json = createGson(session).toJson(ksr);
				result = new Response(Status.OK, MIME_JSON, json);
			}
			else if (cmd.startsWith(SET_LOCKDOWN)) {
				// "UNLOCK", in any case, clears lockdown by passing null; any other value must be
				// exactly four ASCII digits, so "0420" locks and "123" or "12345" gets
				// BAD_REQUEST.
				String code = session.getParms().get("code");
				if ("UNLOCK".equalsIgnoreCase(code)) {
					kdx2sApi.setLockdownMode(null);
					result = new Response(Status.OK, MIME_PLAINTEXT, "Unlocked");
				}
				else if (code != null && code.matches("^[0-9]{4}$")) {
					try {
						kdx2sApi.setLockdownMode(code);
						result = new Response(Status.OK, MIME_PLAINTEXT, "Locked");
					} 
					catch (IllegalArgumentException e) {
						result = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
					}
				}
				else {
					result = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "Code must be 4 digits");
				}
			} 
			else if (cmd.startsWith(GET_TRIAL_DATA)) {
				int[] ids = collectIds(session);
				if (ids == null || ids.length < 1) {
					result = new Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "No id provided");
				}
				else {
					// Only the first id is used; any further ids are ignored.
					int trialId = ids[0];

					try {
						File file = kdx2sApi.getTrialCollectionDetails(trialId, 
								logProvider,
								traitValueTypeResourceProvider,
								preferences);
						if (file == null) {
							result = new Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, 
									"Failed to get trial details file");
						}
						else {
							// Queued under the same monitor as deleteFiles, so the file is removed
							// on the next request or when the server stops, after this stream has
							// been handed to the response.
							synchronized (this) {
								filesToDelete.add(file);
							}
							if (stateChangeListener != null) {
								stateChangeListener.report("file="+file.getPath(), null);
							}
							
							result = new Response(Status.OK, "application/zip", new FileInputStream(file));
							// Sets the length explicitly from the file so that the client gets a
							// Content-Length for the streamed zip.
							result.addHeader("Content-Length", String.valueOf(file.length()));
						}
					} catch (FileNotFoundException e) {
						result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, e.getMessage());
					}
				}
			}
			else if (cmd.startsWith(DISCONNECT)) {
				// The reply is sent before the server is stopped, as stopping closes every
				// connection. The stop happens only when a listener is set.
				String why = session.getParms().get(PARAM_WHY);
				
				KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
				result = jsonResult(session, ksr);
				
				if (stateChangeListener != null) {
					stateChangeListener.disconnected(why);
					// Replaces the plain reply with one that stops the server only after send has
					// written the body; disconnected is called before this response is sent.
					result = new Response(Status.OK, MIME_JSON, createGson(session).toJson(ksr)) {
						@Override
						protected void send(java.io.OutputStream out) {
							super.send(out);
							stopServer(logProvider);
						}
					};
				}
			}
			else {
				result = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, uri);
			}
			
			return result;
		}

		private int[] collectIds(IHTTPSession session) throws IOException {
			return collectIds(session, false);
		}
		
		/**
		 * Reads the raw query string rather than getParms, because a repeated parameter such as
		 * "id=3&id=7&serial=x" must yield both [3, 7], in query order. Keys and values are
		 * percent-decoded, and a non-numeric id such as "abc" raises IOException "Invalid id:
		 * abc". When no id is found, noneIsOk chooses between an empty array and an IOException.
		 */
		private int[] collectIds(IHTTPSession session, boolean noneIsOk) throws IOException {

			List<Integer> l = new ArrayList<>();
			// Examine the entire query string for multiple id=
			String queryParamString = session.getQueryParameterString();
			// With no query string, for example when the id arrives as a form field, the single
			// "id" parameter is used instead.
			if (queryParamString == null || queryParamString.isEmpty()) {
				String id_s = session.getParms().get("id");
				if (id_s != null && ! id_s.isEmpty()) {
					try {
						l.add(Integer.parseInt(id_s));
					} catch (NumberFormatException e) {
						throw new IOException("Invalid id: " + id_s);
					}
				}
			}
			else {
				StringTokenizer st = new StringTokenizer(queryParamString, "&");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int sep = token.indexOf('=');
					String key, val;
					if (sep >= 0) {
						key = decodePercent(token.substring(0, sep)).trim();
						val = decodePercent(token.substring(sep + 1));
						if ("id".equals(key)) {
							try {
								l.add(Integer.parseInt(val));
							} catch (NumberFormatException e) {
								throw new IOException("Invalid id: " + val);
							}
						}
					}
					else {
						// A token without '=' cannot be an id and is skipped.
						key = decodePercent(token).trim();
						val = "";
					}
				}
			}
			
			int[] result;
			if (l.isEmpty()) {
				if (noneIsOk) {
					result = new int[0];	
				}
				else {
					throw new IOException("No valid ids");
				}
			}
			else {
				result = new int[l.size()];
				// Copies from the last index down, so the array keeps the list's order.
				for (int n = l.size() ; --n >= 0 ; ) {
					result[n] = l.get(n);
				}
			}
			return result;
		}

		private Response jsonResult(IHTTPSession session, KdsmartServerResponse ksr) {
			Gson gson = createGson(session);
			String json = gson.toJson(ksr);
			return new NanoHTTPD.Response(Status.OK, MIME_JSON, json);
		}

		/**
		 * The optional gsonDateFormat request parameter lets each caller pick the date format used
		 * both to read posted JSON and to write replies.
		 */
		public Gson createGson(IHTTPSession session) {
			return JsonUtil.newGsonBuilder(session.getParms().get("gsonDateFormat")).setPrettyPrinting().create();
		}

		private Response notAllowed(Method method) {
			return new Response(Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method Not Allowed: "+method.name());
		}
	}

	/**
	 * Paths are matched as prefixes after a trailing slash is added to the request URI; those
	 * without a trailing slash here also match longer names that start the same way.
	 */
	public static final String DISCONNECT = "/disconnect";
	public static final String PARAM_WHY = "why";
	public static final String GET_TRIALS = "/get/trials/";
	public static final String GET_TRAIT_BUNDLES = "/get/traitBundles/";
	public static final String GET_TAG_BUNDLES = "/get/tagBundles/";
	public static final String GET_TRIAL_BUNDLES = "/get/trialBundles";

	public static final String DELETE_TRIALS = "/delete/trials/";
	public static final String GET_TRAITS = "/get/traits/";
	public static final String DELETE_TRAITS = "/delete/traits/";
	public static final String GET_TAGS = "/get/tags/";
	public static final String DELETE_TAGS = "/delete/tags/";
	public static final String GET_LOCKDOWN = "/get/lockdown/";
	public static final String SET_LOCKDOWN = "/set/lockdown/";
	public static final String GET_TRIAL_DATA = "/get/trialData/";
	public static final String POST_WORK = "/post/work/";
	
	public static final int DEFAULT_KDSMART_PORT = 11419;
	public static final int DEFAULT_KDXCHANGE_PORT = 11424;
}
