/*
 * Holds the shared constants of the DICOM network layer and, as a side effect of class loading,
 * prepares the runtime they rely on. The outer static block scans ImageIO plugins and probes for a
 * JPEG writer from the com.sun.media.imageio packages, storing the result in JPEG_CLIB_AVAILABLE.
 * It then installs a log filter and registers teardown jobs on the shared Cleanup manager. The
 * nested DICOMProtocol class builds its abstract-syntax set and transfer-syntax map in its own
 * static block. That block reads US_ASCII and JPEG_CLIB_AVAILABLE, which are not compile-time
 * constants, so touching it first runs the outer initialization and the probe result is ready
 * before the map is filled.
 */
package oracle.ord.dicom.net;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.repos11.DICOMDBService;
import oracle.ord.dicom.util.gc.CleanupManager;
import oracle.ord.dicom.util.jai.JaiCleanup;
import oracle.ord.dicom.util.map.WeakValueMap;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

import org.apache.commons.logging.LogFactory;

public class Constants {

	/**
	 * Named by the canonical class name and used for this class's own diagnostics; the message
	 * filter installed below targets a different, separately named logger.
	 */
	private static final Logger s_logger = Logger.getLogger(Constants.class.getCanonicalName());
	
	/**
	 * Passed to every NumericUID constructor in this class, so all UID constants share one
	 * encoding.
	 */
	public static final Charset US_ASCII = Charset.forName("US-ASCII");
	public static final Charset UTF_8 = Charset.forName("UTF-8");
	
	/**
	 * The static block below registers its jobs in this order: JAI cleanup, stopping
	 * DICOMDBService update threads, WeakValueMap cleanup, clearing the Jersey errors field, then
	 * log filter removal with commons-logging release. The init override only delegates to
	 * JaiCleanup.init; when init runs is decided inside CleanupManager.
	 */
	public static final CleanupManager Cleanup = new CleanupManager() {

		public void init() {
			JaiCleanup.init();
		}
		
	};
	
	private static final boolean JPEG_CLIB_AVAILABLE;
	
	static {
		// start-scan for ImageIO plugins
		try {
			// Runs before the writer lookup so that ImageIO writers from jars on the class path
			// are registered first; a failure is only logged as a warning, and the probe still
			// runs against whatever is already registered.
			ImageIO.scanForPlugins();
		} catch (Throwable t) {
			s_logger.log(Level.WARNING, "Error scanning for ImageIO plugins", t);
		}
		
		// check whether CLib ImageWriters installed
		boolean jpglib = false;
		try {
			ImageWriter writer = null;
			// Stops at the first JPEG writer whose class is under com.sun.media.imageio. If none
			// is, writer holds the last one seen, or null for an empty iterator; the check that
			// follows then fails, and its IllegalStateException is caught below, leaving jpglib
			// false.
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");
			while ( writers.hasNext() ) {
				writer = writers.next();	
				if ( writer.getClass().getName().startsWith("com.sun.media.imageio") ) break;
			}
			if ( writer == null || !writer.getClass().getName().startsWith("com.sun.media.imageio") ) throw new IllegalStateException("No writer found!");
			jpglib = true;
		} catch (Throwable t) {
			// Any Throwable, including errors raised while loading writer classes, ends here; only
			// an INFO message is logged and the stack trace is dropped.
			s_logger.log(Level.INFO, "JPEG CLIB not available");
		}
		// Assigned exactly once, after the try, so the blank final is definitely assigned on every
		// path; DICOMProtocol reads it to decide whether two JPEG transfer syntaxes are offered.
		JPEG_CLIB_AVAILABLE = jpglib;
		
		// register cleanup jobs
		Cleanup.registerJob(JaiCleanup.instance);
		Cleanup.registerJob(new CleanupManager.CleanupJob() {
			public void run() {
				try {
					// IllegalStateException and NoClassDefFoundError are both treated as nothing
					// to stop, so this job returns normally even when the database service is not
					// running or its classes are absent.
					DICOMDBService.stopUpdateThreads();
				} catch (IllegalStateException e) {
					s_logger.log(Level.INFO, "No DICOMDBService cleanup necessary");
				} catch (NoClassDefFoundError e) {
					s_logger.log(Level.INFO, "No DICOMDBService cleanup necessary");
				}
			}
		});
		Cleanup.registerJob(WeakValueMap.cleanup);
		Cleanup.registerJob(new CleanupManager.CleanupJob() {
			public void run() {
				try {
					s_logger.log(Level.INFO, "Started JAX-RS cleanup");
					// The class is looked up by name through reflection, so this code has no
					// compile-time dependency on Jersey; when it is absent, ClassNotFoundException
					// or NoClassDefFoundError is logged at INFO as not needed.
					Class c = Class.forName("com.sun.jersey.spi.inject.Errors");
					Field f = c.getDeclaredField("errors");
					f.setAccessible(true);
					// The null target addresses a static field and the null value clears it;
					// setAccessible lifts the access check first. If errors were an instance
					// field, this would throw NullPointerException, which the Throwable branch
					// logs as SEVERE.
					f.set(null, null);
					s_logger.log(Level.INFO, "Finished JAX-RS cleanup");
				} catch (NoClassDefFoundError e) {
					s_logger.log(Level.INFO, "No JAX-RS cleanup necessary");
				} catch (ClassNotFoundException e) {
					s_logger.log(Level.INFO, "No JAX-RS cleanup necessary");
				} catch (Throwable t) {
					s_logger.log(Level.SEVERE, "Error cleaning up JAX-RS", t);
				}
			}
		});
		s_logger.log(Level.INFO, "Logging init");
		final Filter f = new Filter() {
			public boolean isLoggable(LogRecord r) {
				// Drops only records whose raw, unformatted message equals this exact text;
				// different wording or casing still passes, and so does a record with a null
				// message.
				return !"Incorrect header length".equals(r.getMessage());
			}
		};
		// Kept in a final local so the cleanup job below holds a strong reference.
		// java.util.logging keeps named loggers only weakly, so without that reference the logger
		// and its filter could be collected, and a later getLogger call would return a fresh
		// logger without the filter.
		final Logger logger = Logger.getLogger("oracle.ord.dicom.obj.DicomObj");
		try {
			// setFilter replaces any filter already on this logger; if it fails, for example with
			// a SecurityException, the failure is logged and initialization carries on without the
			// filter.
			logger.setFilter(f);
		} catch (Throwable t) {
			s_logger.log(Level.SEVERE, "Error installing log filter", t);
		}		
		Cleanup.registerJob(new CleanupManager.CleanupJob() {
			public void run() {
				try {
					Filter current = logger.getFilter();
					// The comparison is by identity, so the filter is removed only if it is still
					// the one installed above; a filter set later by other code stays in place.
					if (current == f) {
						logger.setFilter(null);
					}
				} catch (Throwable t) {
					s_logger.log(Level.SEVERE, "Error cleaning up log filter", t);
				}
				try {
					// Releases every LogFactory instance cached by commons-logging, dropping the
					// references those caches hold; the NoClassDefFoundError branch covers the
					// case where the library classes are already gone.
					LogFactory.releaseAll();
				} catch (NoClassDefFoundError e) {
					// things removed already
				} catch (Throwable t) {
					s_logger.log(Level.SEVERE, "Error releasing Log objects", t);
				}
			}
		});
	}
	
	/**
	 * JAXP attribute names and the W3C XML Schema language URI, used as the keys and value when a
	 * JAXP parser factory is asked to validate against a schema.
	 */
	public static class XML {
		public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
		public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
		public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	}
	
	public static class DICOMProtocol {
		public static final ApplicationContext DICOM_APPLICATION_CONTEXT = new ApplicationContext(new NumericUID("1.2.840.10008.3.1.1.1", US_ASCII));
		/**
		 * Written in the java.text.SimpleDateFormat letter convention: eight digits for year,
		 * month and day, and the second pattern adds a space and a 24-hour time to the second.
		 */
		public static final String DICOM_DATE_FORMAT = "yyyyMMdd";
		public static final String DICOM_DATE_TIME_FORMAT = "yyyyMMdd HH:mm:ss";
		/**
		 * In the DICOM upper layer protocol, presentation context IDs must be odd, so 1 and 3 are
		 * the first two valid values.
		 */
		public static final PresentationContextID DEFAULT_PCID = PresentationContextID.ofShort((short)1);
		public static final PresentationContextID ALT_PCID = PresentationContextID.ofShort((short)3);
		/**
		 * Among these UID constants, only STORAGE_COMMITMENT_SERVICE_CLASS goes into
		 * SUPPORTED_ABSTRACT_SYNTAXES by reference. The study-root find and move UIDs are repeated
		 * there as new objects, and the remaining constants are not in that set.
		 */
		public static final NumericUID STORAGE_SERVICE_CLASS = new NumericUID("1.2.840.10008.4.2", US_ASCII);
		public static final NumericUID FIND_QR_PATIENT_ROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.1.1", US_ASCII);
		public static final NumericUID FIND_QR_STUDY_ROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.2.1", US_ASCII);
		public static final NumericUID FIND_QR_NOROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.3.1", US_ASCII);
		public static final NumericUID MOVE_QR_PATIENT_ROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.1.2", US_ASCII);
		public static final NumericUID MOVE_QR_STUDY_ROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.2.2", US_ASCII);
		public static final NumericUID MOVE_QR_NOROOT = new NumericUID("1.2.840.10008.5.1.4.1.2.3.2", US_ASCII);
		public static final NumericUID STORAGE_COMMITMENT_SERVICE_CLASS = new NumericUID("1.2.840.10008.1.20.1", US_ASCII);
		public static final NumericUID STORAGE_COMMITMENT_SOP_INSTANCE = new NumericUID("1.2.840.10008.1.20.1.1", US_ASCII);
		/**
		 * 0xff00 is 65280; find and move use the same pending status value.
		 */
		public static NumberValue<?> FIND_PENDING_STATUS = IntegerValue.valueOf(0xff00);
		public static NumberValue<?> MOVE_PENDING_STATUS = IntegerValue.valueOf(0xff00);
		
		/**
		 * Filled once in the static block below and published as unmodifiable views, so callers
		 * cannot add or remove entries.
		 */
		public static final Set<AbstractSyntax> SUPPORTED_ABSTRACT_SYNTAXES;
		public static final Map<TransferSyntax, Integer> SUPPORTED_TRANSFER_SYNTAXES;
		
		static {
			// Built as plain mutable collections and wrapped at the end; these locals never
			// escape, so the wrapped views are the only way to reach the contents.
			Set<AbstractSyntax> asyn = new HashSet<AbstractSyntax>();
			Map<TransferSyntax,Integer> tsyn = new HashMap<TransferSyntax,Integer>();
			// verification class
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.1.1", US_ASCII)));
			// find/move
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.2.2.1", US_ASCII)));
			// This entry and the one above hold the same UID strings as MOVE_QR_STUDY_ROOT and
			// FIND_QR_STUDY_ROOT, built as new NumericUID objects. Only the study-root find and
			// move models are listed here; the patient-root and no-root pairs are not.
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.2.2.2", US_ASCII)));
			// storage commitment
			asyn.add(new AbstractSyntax(STORAGE_COMMITMENT_SERVICE_CLASS));
			// media storage directory
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.1.3.10", US_ASCII)));
			// storage
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.1.27", US_ASCII)));
			// The storage UIDs are added in a fixed sequence, but the sequence has no effect,
			// because a HashSet keeps no insertion order.
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.1.29", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.1.30", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.104.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.104.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.10", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11.5", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.11", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.12.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.2.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.12.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.12.2.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.12.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.12.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.128", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.129", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.130", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.13.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.13.1.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.13.1.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.131", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.3.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.20", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.2.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.3.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.4.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.4.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.4.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.5", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.6", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.7", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.8", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.481.9", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.5", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.6.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.6.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66.5", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.66", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.67", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.6", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.7.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.7.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.7.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.7.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.2.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.4.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.5.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.5.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.5.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.77.1.5.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.5", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.78.6", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.79.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.7", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.11", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.22", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.33", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.40", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.4", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.50", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.59", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.65", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.67", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.88.69", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.8", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.1.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.1.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.1.3", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.2.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.3.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.4.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.4.2", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.5.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9.6.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.1.1.9", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.34.1", US_ASCII)));
			asyn.add(new AbstractSyntax(new NumericUID("1.2.840.10008.5.1.4.38.1", US_ASCII)));
			
			// Each transfer syntax maps to an integer. Across all eleven put calls the values run
			// from 0 to 10 with none repeated; what an integer means is decided by the code that
			// reads this map.
			tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2", US_ASCII)), 9); // default
			tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.1", US_ASCII)), 8);
			tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.1.99", US_ASCII)), 2);
			tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.2", US_ASCII)), 10);
			tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.50", US_ASCII)), 6);
			// These two syntaxes, holding the values 3 and 0, are offered only when the probe
			// found a com.sun.media.imageio JPEG writer. Without one, the map has nine entries and
			// the values 0 and 3 are missing, so the values present are not a contiguous range.
			if ( JPEG_CLIB_AVAILABLE ) {
				tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.70", US_ASCII)), 3);
				tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.80", US_ASCII)), 0);
			}
            // This entry and the three after it are added whatever the probe result.
            tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.90", US_ASCII)), 1);
            tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.91", US_ASCII)), 7);
            tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.4.100", US_ASCII)), 5);
            tsyn.put(new TransferSyntax(new NumericUID("1.2.840.10008.1.2.5", US_ASCII)), 4);
            
            // Iterating these views follows hash order, not the order of the add and put calls
            // above.
            SUPPORTED_ABSTRACT_SYNTAXES = Collections.unmodifiableSet(asyn);
            SUPPORTED_TRANSFER_SYNTAXES = Collections.unmodifiableMap(tsyn);
    	}
    	
    }
    
    // Oracle DICOM Implementation Class UID prefix
    public static final String ORACLE_UID_PREFIX = "1.2.826.0.1.3680043.9.615.4.2."; 
    
    // Oracle DICOM Implementation Version Name
	public static final String ORACLE_VERSION_NAME = "OracleDPA_12.1"; 
   
	/**
	 * The prefix ends in a dot, so appending "1" gives the prefix UID with one more component, 1;
	 * any change to the prefix must keep that trailing dot.
	 */
	public static final ImplementationClassUID ORACLE_DPA_UID = new ImplementationClassUID(new NumericUID(ORACLE_UID_PREFIX + "1", US_ASCII));
    
    // default timeout for ARTIM timer
    public static final long DEFAULT_ARTIM_TIMEOUT = 60000;
}
