/*
 * Tracks the retrieval of one website's logo through states guarded by a single lock: a logo
 * starts INITIALIZING, or SUCCESS when a web socket file is supplied, and createRetrievalTask
 * moves it to PENDING and returns a task that downloads the image, saves it and reserves it with
 * the file provider. Each state change is made under the lock with notifyAll, so waiters block
 * until the state leaves PENDING or RETRIEVING. Listeners can be added only while retrieval is in
 * progress and are called outside the lock.
 */
package com.galvedor.server.weblogos;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;

public class WebLogo {
	
	private final Object lock = new Object();
	private final String site;
	/**
	 * Reassigned by fetchLogo when the downloaded content type needs a different file extension.
	 */
	private File file;
	private volatile IWSFile wsFile;
	WebLogoState state = WebLogoState.INITIALIZING;
	private volatile Throwable exception;
	/**
	 * Created lazily by addListener and set to null once the listeners are taken for notification.
	 */
	private GenericListener<IWebLogoListener> listeners;
	
	WebLogo(String site, File file, IWSFile wsFile) {
		this.site = site;
		this.file = Utilities.getCanonicalFile(file);
		this.wsFile = wsFile;
		if (wsFile!=null) state = WebLogoState.SUCCESS;
	}

	public boolean isDisposed() {
		return state==WebLogoState.DISPOSED;
	}
	
	void dispose() {
		GenericListener<IWebLogoListener> currListeners;
		// The state change, the wake-up of waiters and taking the listeners happen together under
		// the lock; callbacks then run outside it with DISPOSED and no exception.
		synchronized (lock) {
			this.state = WebLogoState.DISPOSED;
			lock.notifyAll();
			currListeners = listeners;
			listeners = null;
		}
		if (currListeners!=null) currListeners.forEach(l->l.onCompleted(WebLogo.this, WebLogoState.DISPOSED, null));
	}
	
	Runnable createRetrievalTask(ServerShell server, WSFileProvider wsFileProvider) {
		synchronized (lock) {
			// Only the first call gets a task; a logo built with a file (state SUCCESS), already
			// pending or disposed gets null.
			if (state!=WebLogoState.INITIALIZING) return null;
			state = WebLogoState.PENDING;
			lock.notifyAll();
		}
		return ()->{
			WebLogoState newState = WebLogoState.SUCCESS;
			IOException exception = null;
			IWSFile wsFile = null;
			GenericListener<IWebLogoListener> localListeners;
			
			// Skip the retrieval if the file provider or this logo has been disposed
			if (!wsFileProvider.isDisposed() && !isDisposed()) {
				synchronized (lock) {
					state = WebLogoState.RETRIEVING;
					lock.notifyAll();
				}
	    		try {
	    			// fetchLogo may switch to a file with another extension, so the file it
	    			// returns is the one reserved.
	    			file = fetchLogo(server, site, site);
	    			wsFile = wsFileProvider.reserveFile(file, site, null);
	    			ILog.INFO(getClass(), "Generated website "+site+" logo, size = "+Utilities.getEnglishSize(file.length())+", file "+file.getPath());
	    		} catch (IOException ie) {
	    			exception = ie;
	    			newState = WebLogoState.ERROR;
	    			ILog.WARNING(getClass(), "Failed loading logo for website "+site+": "+ie.getMessage());
	    		} catch (NotFoundException | InvalidPathException ie) {
	    			exception = new IOException(ie);
	    			newState = WebLogoState.ERROR;
	    			ILog.WARNING(getClass(), "Unexpected error loading logo for Website "+site);
	    		}
	    		
	    		synchronized (lock) {
	    			// If dispose ran during the download, DISPOSED wins and the error is dropped,
	    			// but the retrieved file is still published.
	    			if (state==WebLogoState.DISPOSED) {
	    				newState = WebLogoState.DISPOSED;
	    				exception = null;
	    			} else state = newState;
	    			this.wsFile = wsFile;
	    			this.exception = exception;
	    			lock.notifyAll();
	    			localListeners = listeners;
	    			listeners = null;
				}
			} else {
				// Listeners are read but not cleared here; they are told DISPOSED with no
				// exception.
				newState = WebLogoState.DISPOSED;
				synchronized (lock) {
					localListeners = listeners;
				}
			}
    		if (localListeners!=null) { // Execute WebLogoListener.onCompleted callback
    			WebLogoState finalState = newState;
    			IOException finalException = exception;
    			localListeners.forEach(l->l.onCompleted(WebLogo.this, finalState, finalException));
    		}
    		
		};
	}
		
	/**
	 * Waits in 30-second steps while the state is PENDING or RETRIEVING, checking again after each
	 * wake-up or interrupt; the runnable runs only once the state has left those two, and nothing
	 * runs if the state was already final or INITIALIZING. A failing runnable is logged and the
	 * current state returned.
	 */
	public WebLogoState waitForCompletion(final Runnable runnable) {
		try {
			synchronized (lock) {
				L: while(true) switch (state) {
				case INITIALIZING:
				case SUCCESS:
				case DISPOSED:
				case ERROR: return state;
				case PENDING:
				case RETRIEVING:
					try {
						lock.wait(30_000);
					} catch (InterruptedException ie) {
					}
					if (state!=WebLogoState.PENDING && state!=WebLogoState.RETRIEVING) break L;
				}
			}
			runnable.run();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "The \"runnable\" callback failed", t);
		}
		return state;
	}

	/**
	 * Same waiting rule as waitForCompletion: the runnable is called on this thread after
	 * retrieval ends, not stored for later.
	 */
	public WebLogoState addCompletionListener(final Runnable runnable) {
		try {
			synchronized (lock) {
				L: while(true) switch (state) {
				case INITIALIZING:
				case SUCCESS:
				case DISPOSED:
				case ERROR: return state;
				case PENDING:
				case RETRIEVING:
					try {
						lock.wait(30_000);
					} catch (InterruptedException ie) {
					}
					if (state!=WebLogoState.PENDING && state!=WebLogoState.RETRIEVING) break L;
				}
			}
			runnable.run();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "The \"runnable\" callback failed", t);
		}
		return state;
	}

	public File getFile() {
		return file;
	}

	public IWSFile getWSFile() {
		return wsFile;
	}
	
	public WebLogoState getState() {
		return state;
	}

	public Throwable getException() {
		return exception;
	}

	public String getSite() {
		return site;
	}

	/**
	 * A file already present for the site in the logo directory is returned without network
	 * access; otherwise the logo service is queried.
	 */
	private File fetchLogo(ServerShell server, String siteName, String site) throws IOException, InvalidPathException {
		var webLogoFile = file;
		var parentDir = webLogoFile.getParentFile();

		var existingFile = WebLogos.siteToFileName(parentDir, site);
		if (existingFile!=null) return existingFile;
		
		int lastStatusCode = -1;
		URL url = null;
		try {
			final var requestUrl = WebLogos.getServiceURL(server)+URLEncoder.encode(site, StandardCharsets.UTF_8);
			try {
				url = new URI(requestUrl).toURL();
			} catch (URISyntaxException e) {
				throw new IOException("The request "+requestUrl+" has a syntax error", e);
			}
			var conn = (HttpURLConnection)url.openConnection();
			server.configureProxy(conn);
			// HttpURLConnection.getInputStream throws for 4xx and 5xx responses, which leads to
			// the retry below; for any other non-200 status the stream is closed without writing
			// and the unchanged file is returned.
			lastStatusCode = conn.getResponseCode();
			try (var is = conn.getInputStream()) {
			    switch (lastStatusCode) {
				case HttpURLConnection.HTTP_OK:
			    	var contentType = conn.getContentType();
			    	if (contentType==null || contentType.isEmpty()) throw new IOException("Content encoding not specified for logo for Website '"+this.site+"' at '"+url+"'");
			    	// The whole header value must match, so a type carrying parameters such as a
			    	// charset falls to the default case.
			    	contentType = contentType.toLowerCase();
			    	String fileExt = null;
			    	switch (contentType) {
						case "image/jpg", "image/jpeg" -> fileExt = ".jpg";
						case "image/png" -> fileExt = ".png";
						case "image/gif" -> fileExt = ".gif";
						case "image/bmp" -> fileExt = ".bmp";
						case "image/webp", "image/tiff", "image/svg", "image/svg+xml" -> throw new IOException("Website '"+this.site+"' logo is in "+contentType+" format: currently unsupported");
						default -> throw new IOException("Content encoding '"+contentType+"' logo for Website '"+this.site+"' at '"+url+"' is either not supported");
					}
			    	var fileName = webLogoFile.getName();
			    	// Example: logo.png with content image/jpeg becomes logo.jpg in the same
			    	// directory, and the old logo.png is deleted if present, provided
			    	// WebLogos.FILE_EXTS lists .jpg.
			    	if (!fileName.endsWith(fileExt)) { // Replace extension to match content-type
						var extIndex = fileName.lastIndexOf('.');
						if (extIndex<0) throw new IOException("Website '"+site+"' for file name is invalid: "+fileName);
						var ext = fileName.substring(extIndex).toLowerCase();
						var found = false;
						var differentExt = false;
						for (var e: WebLogos.FILE_EXTS) {
							if (e.equals(fileExt)) {
								found = true;
								if (!ext.equals(e)) {
									differentExt = true;
									break;
								}
							}
						}
						if (!found) {
							String msg = "Website '"+this.site+"' logo format has a file that cannot be processed: "+fileName;
        					throw new IOException(msg);
						}
						if (differentExt && webLogoFile.isFile()) {
							if (!webLogoFile.delete()) ILog.WARNING(getClass(), "Failed deleting the old Website '"+this.site+"' logo file: "+webLogoFile.getPath());
        				}
						webLogoFile = new File(parentDir, fileName.substring(0, extIndex)+fileExt);
						webLogoFile = Utilities.getCanonicalFile(webLogoFile);
						file = webLogoFile;
    				}
			    	Files.copy(is, webLogoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException ie) {
			if (!site.startsWith("www.") && (lastStatusCode<0 || lastStatusCode>=400 && lastStatusCode<500)) {
				site = "www."+site;
				ILog.INFO(getClass(), "Failed loading logo for Website "+siteName+", attempting "+site+": "+ie.getMessage());
				try { // Fetching with WWW prefix
					return fetchLogo(server, siteName, site);
				} catch (IOException ie2) {
					ie.addSuppressed(ie2);
					throw ie;
				}
			} else throw ie;
		}
		return webLogoFile;
	}
	
    public boolean addListener(IWebLogoListener listener) {
    	synchronized (lock) {
    		// Returns false when retrieval is not in progress, so callers must check the state
    		// instead of waiting for a callback.
    		if (state==WebLogoState.PENDING || state==WebLogoState.RETRIEVING) {
        		if (this.listeners==null) this.listeners = new GenericListener<>(IWebLogoListener.class);
        		return this.listeners.addListener(listener);
    		} else return false;
    	}
    }

    public boolean removeListener(IWebLogoListener listener) {
    	boolean removed = false;
    	synchronized (lock) {
        	if (listeners!=null) removed = listeners.removeListener(listener);
		}
    	return removed;
    }

}
