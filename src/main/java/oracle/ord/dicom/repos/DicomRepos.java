package oracle.ord.dicom.repos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.ct.DicomCtRuleCache;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.xslt.DicomXSLTTreeRoot;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.xdb.XMLType;

/**
 * The singleton class that represents the DICOM data model in Java. The class serves as a repository
 * for the DICOM documents, the dictionary, the VR-DT maps, the UID definitions, the stored tag list
 * and the runtime preferences.
 * <p/>
 * The repository could be loaded in two ways:
 * <ol>
 * <li>From the database via the JDBC connection, see {@link #setDataModel(String, String)}.</li>
 * <li>On the mid-tier from the XML resource documents, see {@link #setDataModel(boolean)}.</li>
 * </ol>
 */
public class DicomRepos {
    /**
     * Message ID used when the tag is not defined in the DICOM data model (const value: {@code
     * 53013})
     */
    public static final int TAG_NOT_IN_DICT =
            53013;

    private static final int BUFFER_SIZE = 32768;

    private static final String MFT_NAME =
            "ordcmmft.xml";

    // document scope used in queries
    /**
     * The constant to pass with {@code writeZipFile} method key to get user documents.
     */
    public static final int USER_DOC = 0;
    /**
     * The constant to pass with {@code writeZipFile} method key to get Oracle-owned documents.
     */
    public static final int ORACLE_DOC = 1;
    /**
     * The constant to pass with {@code writeZipFile} method key to get all documents.
     */
    public static final int ALL_DOC = 2;

    // standard logger objects
    private static LazyLogger s_logger =
            new LazyLogger (Logger.getLogger ("oracle.ord.dicom.repos.DicomRepos"));

    private static Logger s_dcm_logger =
            Logger.getLogger ("oracle.ord.dicom");

    private static DicomRepos s_dicomRepos =
            new DicomRepos ();

    private static DicomLocatorPathGroup s_mandatoryTagList =
            new DicomLocatorPathGroup ();

    static {
        try {
            s_dcm_logger.setUseParentHandlers (false);

            // locator paths for tags that must be always extracted
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.HEADER_LENGTH));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.
                    MEDIA_STORAGE_SOP_CLASS_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.
                    MEDIA_STORAGE_SOP_INSTANCE_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.TRANSFER_SYNTAX_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.SPECIFIC_CHARACTER_SET));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.SOP_CLASS_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.SOP_INSTANCE_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.STUDY_INSTANCE_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.
                    createLocatorPath (DicomAttrTag.SERIES_INSTANCE_UID));
            s_mandatoryTagList.broaden (DicomLocatorPath.createLocatorPath ("00081120", false)); // add Referenced Image Sequence
        } catch (Exception e) {
            // the exception is only logged, not thrown
            s_logger.log (Level.WARNING, "exception when intializing " + 
                        "the mandatory tag list", e);
        }
    }

    private static boolean s_midTier = false;

    private static String s_userName = null;

    // Return mid-tier internal status
    public static boolean isMidTier() {
        return s_midTier;
    }

    private static void setMidTierFlag() {
        s_midTier = true;
    }

    private static void clearMidTierFlag() {
        s_midTier = false;
    }

    /**
     * The class reset method.
     */
    private void clear() {

        // clear parser factory
        DicomAttrTagFactory.resetDataModel();

        // clear data type factory
        DicomDtUI.clearDataModel();

        // clear STL
        m_STL_locPathGroup =
            DicomAllAttrLPG.getInstance();

        // clear docs
        m_dicomDocs.clear();
        // clear dict
        DicomDict.clear();

        // reload dicom dict
        m_dict = DicomDict.getDicomDict();

        // clear mapping docs
        m_mappingDocs.clear();

        // clear vr-dt and vr-vr map
        m_vrDtMap.clear();
        m_vrVrNumMap.clear();

        // clear anon docs
        m_anonDocs.clear();

        // clear uid docs
        m_uidDoc = null;
    }

    private Connection getConnection() throws SQLException {
        // connect as the other readers of m_conn do
        if (m_conn == null) {
            m_conn = new OracleDriver().defaultConnection();
            m_conn.setAutoCommit (false);
        }
        return m_conn;
    }

    private String m_modelName = null;

    // top-level member vars
    private DicomLocatorPathGroup m_STL_locPathGroup =
        DicomAllAttrLPG.getInstance();

    private HashMap<String, DicomDoc> m_dicomDocs =
        null;

    private DicomDict m_dict =
        null;

    private HashMap<String, DicomMappingDoc> m_mappingDocs =
        null;

    private HashMap<String, DicomAnonDoc> m_anonDocs =
        null;

    private HashMap<String, String> m_vrDtMap =
        null;

    private HashMap<String, Integer> m_vrVrNumMap =
        null;

    private HashMap<String, Integer> m_dtVrNumMap =
        null;
        
    private DicomUidDoc m_uidDoc =
        null;

    private Connection m_conn =
        null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // throw the not supported exception so any attempt to clone a repos
        // object will fail
        throw new CloneNotSupportedException ();
    }

    // get singleton repos (locator paths are relative to the repos)
    public static DicomRepos getRepos() {
        return s_dicomRepos;
    }

    public void setConnection(Connection conn) {
        try {
            // save the connection
            m_conn = conn;
            m_conn.setAutoCommit (false);
        } catch (Exception exception) {
            throw new DicomRuntimeException ("DB Connection error: " +
                    exception.getMessage(), exception,
                    53910);
        }
    }

    public String getUser() {
        if (isMidTier())
            throw new DicomRuntimeException ("user not " + 
                    "supported for miditer",
                    53990);
        else 
            return s_userName;
    }

    private DicomRepos() {
        m_modelName =
                null;

        m_STL_locPathGroup =
            DicomAllAttrLPG.getInstance();

        m_dicomDocs =
            new HashMap<String, DicomDoc> ();

        m_dict =
            DicomDict.getDicomDict();

        m_mappingDocs =
            new HashMap<String, DicomMappingDoc> ();

        m_anonDocs =
            new HashMap<String, DicomAnonDoc> ();

        m_vrDtMap =
            new HashMap<String, String> ();

        m_vrVrNumMap =
            new HashMap<String, Integer> ();

        m_dtVrNumMap =
            new HashMap<String, Integer> ();

        m_uidDoc =
            null;

        // default
        clearMidTierFlag();
    }

    /**
     * Unzips the zip file and creates files in the directory specified. The zip files contain only
     * single-level directories, e.g. there are no directories expected inside zip files (referred
     * to as flat zip files).
     *
     * @param p_dirName The directory path.
     * @param p_zipName The zip file name.
     * @param p_fileArray The array of (filename string) representing each entry in the zip file.
     * @param p_errorText The error string.
     *
     * @return The integer error or success code.
     *
     */
    public static int unzipFile(final String p_dirName, String p_zipName,
                                ARRAY[] p_fileArray, String[] p_errorText) {
        s_logger.finest ("Enter unzipFile ");

        if (isMidTier())
            throw new DicomRuntimeException ("unzipFile is not supported on " +
                                             "mid-tier",
                                             53990);
            
        // check input parameters
        DicomDoc.checkNull (p_dirName, "dirPath");
        DicomDoc.checkNull (p_zipName, "zipName");

        // results of method call
        int errorCode =
            0;
        p_errorText[0] = "";
        p_fileArray[0] = null;

        ZipInputStream zipStream =
            null;
        BufferedOutputStream outStream =
            null;
        ZipEntry nextEntry =
            null;
        // array of file name in and out
        final ArrayList createdFiles =
            new ArrayList ();
        final ArrayList entryNames =
            new ArrayList ();

        Throwable failException =
            null;

        try {
            File file =
                new File (p_dirName, p_zipName);

            zipStream =
                    new ZipInputStream (new BufferedInputStream (new FileInputStream (file)));

            byte[] entryBuffer =
                    new byte[BUFFER_SIZE];

            // write each entry of the zip file into the directory
            while ((nextEntry = zipStream.getNextEntry()) != null) {
                final ZipEntry zipEntry =
                        nextEntry;
                s_logger.finest(new Lazy <String>() {
                    @Override
                    public String force() {
                        return "Processing: " + zipEntry.getName();
                    }
                });

                File entryFile =
                        new File (p_dirName, zipEntry.getName());
                checkEntryInDir (p_dirName, entryFile, zipEntry.getName());
                entryNames.add (zipEntry.getName());
                createdFiles.add (entryFile);

                outStream =
                        new BufferedOutputStream (new FileOutputStream (entryFile));

                // read from the zip file..
                int count =
                        0;
                while ((count =
                        zipStream.read (entryBuffer, 0, BUFFER_SIZE)) != -1) {
                    outStream.write (entryBuffer, 0, count);
                }
                outStream.flush();
                outStream.close();

                zipStream.closeEntry();
            }

            // convert the arraylist into a String[] and then a ARRAY
            s_logger.finest ("before create String[]");
            String[] entryNamesArray =
                    (String[]) entryNames.toArray (new String[entryNames.size()]);
            s_logger.finest ("before create array descriptor");
            ArrayDescriptor entryTArray =
                    ArrayDescriptor.createDescriptor ("ORDSYS.ORD_STR_LIST",
                                                      getRepos().m_conn);
            s_logger.finest ("before create assign to output param ");
            p_fileArray[0] =
                    new ARRAY (entryTArray, getRepos().m_conn, entryNamesArray);
        } catch (Throwable e) {
            failException =
                    e;

            // delete the unzipped files
            try {
                Iterator<File> itCreatedFiles =
                        createdFiles.iterator();
                while (itCreatedFiles.hasNext()) {
                    final File tFile =
                            itCreatedFiles.next();
                    s_logger.finest (new Lazy <String>() {
                        @Override
                        public String force() {
                            return "delete file: " + tFile.getName();
                        }
                    });

                    boolean deleteReturnCode =
                            tFile.delete();
                    if (!deleteReturnCode) {
                        s_logger.finest (new Lazy <String>() {
                            @Override
                            public String force() {
                                return "delete file returned false: " +
                                        tFile.getName();
                            }
                        });
                    }
                }
            } catch (Throwable tException) {
                s_logger.log (Level.WARNING, "error deleting file : ",
                              tException);
                // eat this exception
            }
        } finally {
            s_logger.finest ("in finally");

            // report the error that failed the unzip
            if (failException != null) {
                errorCode =
                        53031;
                p_errorText[0] =
                        failException.getMessage();
                s_logger.log (Level.SEVERE, p_errorText[0], failException);
            }

            // cleanup resources
            try {
                if (zipStream != null) {
                    zipStream.close();
                }

                if (outStream != null) {
                    outStream.close();
                }
            } catch (Throwable cleanupExc) {
                // log the exception
                s_logger.log (Level.SEVERE, "error during cleanup ",
                                 cleanupExc);
                if (failException == null) {
                    errorCode =
                            53990;
                    p_errorText[0] =
                            cleanupExc.getMessage();
                }
            }
        }

        s_logger.finest ("Leave unzipFile ");
        return errorCode;
    }

    // ensures that a zip entry file resolves to a location inside the directory
    private static void checkEntryInDir(String p_dirName, File entryFile,
                                        String entryName) throws IOException {
        File baseDir =
            new File (p_dirName).getCanonicalFile();
        File target =
            entryFile.getCanonicalFile();
        if (target.equals (baseDir) ||
            !target.toPath().startsWith (baseDir.toPath())) {
            throw new IOException ("zip entry is outside of the target directory: " +
                                   entryName);
        }
    }

    /**
     * Adds an entry to the output zip file. The entry has the same entryName. An error while
     * writing the entry is logged and rethrown.
     *
     * @param p_zipStream the output zip stream.
     * @param entryName the name of the zip file entry.
     * @param blob the file contents.
     */
    private void writeZipEntry(final ZipOutputStream p_zipStream,
                               final String entryName, BLOB blob) throws SQLException,
                                                                         Throwable, ZipException, IOException {
        s_logger.finest ("Enter: writeZipEntry()");
        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "Adding: " + entryName;
            }
        });

        InputStream blobStream =
            null;
        Throwable t =
            null;
        try {

            p_zipStream.putNextEntry (new ZipEntry (entryName));
            blobStream =
                    blob.getBinaryStream();

            // read from the blob
            byte[] entryBuffer =
                    new byte[BUFFER_SIZE];
            int count =
                    0;
            while ((count =
                    blobStream.read (entryBuffer)) != -1) {
                p_zipStream.write (entryBuffer, 0, count);
            }
            p_zipStream.flush();

        } catch (final Throwable e) {
            t =
                    e;
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "Error during writeZipEntry: " + e.getMessage();
                }
            });
        } finally {

            try {
                if (blobStream != null) {
                    blobStream.close();
                }

                if (p_zipStream != null) {
                    p_zipStream.closeEntry();
                }
            } catch (final Throwable tt) {
                s_logger.finest (new Lazy <String>() {
                    @Override
                    public String force() {
                        return "error in finally: " + tt.getMessage();
                    }
                });
                if (t == null) {
                    throw tt;
                }
            }
        }
        if (t != null) {
            throw t;
        }
        s_logger.finest ("Leave: writeZipEntry()");
        return;
    }

    /**
     * Writes a zip file to disk. The manifest BLOB is written as the first entry ordcmmft.xml,
     * followed by the DB documents selected by the document scope. If the method fails, then the
     * output zip file is deleted.
     *
     * <p/>The error code returned is 53031 if the zip file could not be written, or 53990 if the
     * cleanup failed.</p>
     *
     * @param p_dirName Directory name of the zip file.
     * @param p_zipName The name of the zip file.
     * @param blob The Manifest file lob as a Blob object.
     * @param p_userName User name, used for logging.
     * @param docScope Scope of documents to be exported to zip file. One of USER_DOC (user created
     * docs), ORACLE_DOC (Oracle owned docs), ALL_DOC (all docs).
     * @param p_errorText The error string.
     *
     * @return The integer error or success code.
     */
    public static int writeZipFile (final String p_dirName,
                                    final String p_zipName,
                                    BLOB blob,
                                    final String p_userName,
                                    final int docScope,
                                    String[] p_errorText) {

        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "Enter writeZipFile " + p_userName;
            }
        });

        if (isMidTier())
            throw new DicomRuntimeException ("writeZipFile is not supported on " +
                                             "mid-tier",
                                             53990);

        // check input parameters
        DicomDoc.checkNull (p_dirName, "dirPath");
        DicomDoc.checkNull (p_zipName, "zipName");
        DicomDoc.checkNull (blob, "manifest lob");

        // init output parameter
        int errorCode =
            0;
        p_errorText[0] = "";

        // stream where the output is written to
        ZipOutputStream zipStream =
            null;

        File outputZipFile =
            null;

        // the exception that failed the method
        Throwable failException =
            null;
        OracleResultSet rowSet =
            null;
        OraclePreparedStatement sqlCallStmt =
            null;
        try {
            // create the output file
            outputZipFile =
                    new File (p_dirName, p_zipName);
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "After create file: " + p_dirName + "/" +
                            p_zipName;
                }
            });

            // zipOutput stream
            zipStream =
                    new ZipOutputStream (new FileOutputStream (outputZipFile));
            s_logger.finest ("After zipOutputStream");

            // first add the manifest file to the zip file
            getRepos().writeZipEntry (zipStream, MFT_NAME, blob);
            s_logger.finest ("After writeZipEntry() for manifest");

            // now get all the files from the documents table
            final String sqlSelectBase =
                    "select t.doc_name docName  " +
                    ",ordsys.ord_dicom_admin.getDocumentContent(t.doc_name) data  " +
                    "from orddata.orddcm_documents t ";
            // get documents based on scope specified
            String sqlStmt = null;
                    if (docScope == USER_DOC)
                // return user created documents
                sqlStmt =
                        sqlSelectBase + " where t.installed_by_oracle  = 0";
            else if (docScope == ORACLE_DOC)
                // return all oracle owned docs
                        sqlStmt =
                        sqlSelectBase + " where t.installed_by_oracle  = 1";
            else
                sqlStmt =
                        sqlSelectBase + " where t.installed_by_oracle  IN (0, 1)";

            final String fsqlStmt =
                sqlStmt;
            
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "sqlStmt: " + fsqlStmt;
                }
            });


            sqlCallStmt =
                    (OraclePreparedStatement) getRepos().m_conn.prepareCall (sqlStmt);
            rowSet =
                    (OracleResultSet) sqlCallStmt.executeQuery ();

            while (rowSet.next() != false) {

                // get the doc name and blob
                String docName =
                        rowSet.getString ("docName");
                XMLType data =
                        (XMLType) rowSet.getObject ("data");

                s_logger.finest (new Lazy <String>() {
                    @Override
                    public String force() {
                        return "writing zipentry for : " + docName;
                    }
                });
                // write the entry
                getRepos().writeZipEntry (zipStream, docName,
                                             data.getBlobVal(873));
            }
        } catch (Throwable e) {
            failException =
                    e;
        } finally {
            if (failException != null) {
                s_logger.log (Level.SEVERE, failException.getMessage(),
                                 failException);
                errorCode =
                        53031;
            }

            // close streams
            try {
                // cleanup: delete the output file
                if (failException != null) {
                    if ((outputZipFile != null) && !outputZipFile.delete()) {
                        s_logger.finest ("Cleanup due to error");
                        s_logger.finest (new Lazy <String>() {
                            @Override
                            public String force() {
                                return "zipFile: " + p_zipName +
                                        " could not be deleted";
                            }
                        });

                        // do not indicate error if delete fails
                    }
                }
                if (rowSet != null) {
                    rowSet.close();
                }
                if (sqlCallStmt != null) {
                    sqlCallStmt.close();
                }
                if (zipStream != null) {
                    zipStream.close();
                }

            } catch (Throwable cleanupExc) {
                // log the exception
                s_logger.log (Level.SEVERE, p_errorText[0],
                                 cleanupExc);

                if (failException == null) {
                    errorCode =
                            53990;
                    p_errorText[0] =
                            cleanupExc.getMessage();
                }
            }
        }

        final String p_errorTextFinal = p_errorText[0];
        final int errorCodeFinal = errorCode;
        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "After finally, Return values: errorCode " +
                        errorCodeFinal + " errorText: " +
                        p_errorTextFinal;
            }
        });
        s_logger.finest ("Leave writeZipFile() ");

        return errorCode;
    }

    // inserts all the data attribute ids for the given doc_id into the table
    // ORDDCM_CT_DAREFS_WRK
    void insert_DaIds(ArrayList<Integer> p_daIdList, int docId) {

        if (p_daIdList.size() > 0) {

            HashSet<Integer> daIds =
                new HashSet<Integer> (p_daIdList);

            final StringBuffer insDaIdsSb =
                new StringBuffer ("begin \n");

            // loop through Set and build insert dml
            for (Integer da_id: daIds) {
                // skip null data attribute ids
                if (da_id != null) {
                    insDaIdsSb.append ("insert into ORDDATA.ORDDCM_CT_DAREFS_WRK (DA_ID, DOC_ID) ");
                    insDaIdsSb.append ("values (");
                    insDaIdsSb.append (da_id);
                    insDaIdsSb.append (", ");
                    insDaIdsSb.append (docId);
                    insDaIdsSb.append ("); \n");
                }
            }
            insDaIdsSb.append ("end; \n");

            s_logger.finest (new Lazy <String>() {
                    @Override
                    public String force() {
                        return ("Inserting into ORDDATA.ORDDCM_CT_DAREFS_WRK: \n" + 
                                insDaIdsSb.toString());
                    }
            });

            try {
                CallableStatement stmt =
                    getRepos().getConnection().prepareCall (insDaIdsSb.toString());
                try {
                    stmt.execute();
                } finally {
                    stmt.close();
                }

            } catch (SQLException sqle) {
                throw new DicomRuntimeException ("failed to " + 
                          "insert the dictionary dependency information",
                          sqle, 53024);
            }
        }
    }

    /**
     * Add data dictionary usage records appropriate to an array of attributes with a given DocId,
     * in support of constraint propagation within the database.
     *
     * @param locPathArray ARRAY of locator path names, as String-s
     * @param docId docId of the constraint document
     * @param errorText returned error text, if any
     *
     * @return int value, error code
     *
     * @ord.callout oracle.ord.dicom.repos.DicomRepos#getRepos()
     * oracle.ord.dicom.repos.DicomRepos#insert_DaIds(ArrayList, int) Actually add usages to table
     */
    public static int processAttrTags(ARRAY locPathArray, int docId,
                                      String[] errorText) {
        s_logger.finest ("Enter: processAttrTags() ");

        int errorCode =
            0;
        // array list of the DAID output parameter
        ArrayList<Integer> daIdList =
            new ArrayList<Integer> ();
        String currentLocPath =
            null;

        try {
            // get the Repos to verify that the dictionaries are loaded
            getRepos().checkDataModel();

            String[] locPathArrayString =
                (String[]) locPathArray.getArray();

            if (locPathArrayString.length <= 0) {
                throw new DicomRuntimeException ("Empty locator " +
                                                    "paths",
                                                    53990);
            }

            for (int i = 0; i < locPathArrayString.length; i++) {
                currentLocPath =
                    locPathArrayString[i];
                final String locPath =
                    currentLocPath;
                
                s_logger.finest (new Lazy <String>() {
                    @Override
                    public String force() {
                        return "processing: " + locPath;
                    }
                });

                DicomLocatorPath locPathObj =
                    DicomLocatorPath.createLocatorPath (locPathArrayString[i],
                                                        false);

                try {
                    daIdList.addAll (locPathObj.getDaIds());
                } catch (DicomRuntimeException dre) {
                    final DicomRuntimeException dreFinal = dre;
                    s_logger.finest (new Lazy <String>() {
                        @Override
                        public String force() {
                            return ("Cannot find attr in dict:" +
                                    dreFinal.getMessage());
                        }
                    });
                    throw dre;
                }                    
            }

            // insert the DaIds into the table
            getRepos().insert_DaIds (daIdList, docId);

            s_logger.finest ("Leave: processAttrTags() ");
        } catch (SQLException se) {
            errorCode =
                    se.getErrorCode();
            errorText[0] =
                    se.getMessage();
            s_logger.log (Level.SEVERE, errorText[0], se);
        } catch (DicomRuntimeException re) {
            errorCode =
                    re.getErrorCode();
            final int errorCodeFinal = errorCode;
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "in processAttrTags: DicomRuntimeException: " +
                            errorCodeFinal;
                }
            });

            if ((errorCode == 53127) ||
                (errorCode == 53432) ||
                (errorCode == 53820)) {

                s_logger.finest ("remapping code to 53013");

                errorCode =
                        TAG_NOT_IN_DICT;
            }

            errorText[0] =
                    currentLocPath;
            s_logger.log (Level.SEVERE, errorText[0], re);
        } catch (DicomException de) {
            errorCode =
                    de.getErrorCode();
            final int errorCodeFinal = errorCode;
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "in processAttrTags: DicomException:" +
                            errorCodeFinal;
                }
            });

            if (errorCode == 53820) {
                s_logger.finest ("remapping code to 53013");

                errorCode =
                        TAG_NOT_IN_DICT;
            }

            errorText[0] =
                    currentLocPath;
            s_logger.log (Level.SEVERE, errorText[0], de);
        }

        return errorCode;
    }

    /**
     * COVERED_TYPE contains the possible values for a mapping document status that signifies the
     * coverage analysis. The status can be {@link #NOT_DETERMINED} which means that
     * there is no stored tag list, or coverage could not be computed. The other two status values
     * {@link #NOT_COVERED} and {@link #COVERED} are self-explanatory.
     *
     */
    public enum COVERED_TYPE {
        /**
         * The value returned when a given LocatorPath in a document is not covered by the STL.
         */
        NOT_COVERED(0),
        /**
         * The value returned when a given LocatorPath in a document is covered by the STL.
         */
        COVERED(1),
        /**
         * The value returned when coverage analysis could not be performed.
         */
        NOT_DETERMINED(2);

        private final int int_val;
        COVERED_TYPE (int p_int_val)
        {
            int_val = p_int_val;
        }

        /**
         * Returns the integer value of a coverage state {@code COVERED_TYPE} object.
         *
         * @return The integer value of this object.
         */
        public int intValue() {
            return int_val;
        }

    }

    /**
     * Determines if a LocatorPath is covered in the STL. The method is not supported on the
     * mid-tier.
     *
     * @param locPath The LocatorPath whose coverage is determined.
     *
     * @return A {@code COVERED_TYPE} representing the LocatorPath coverage code. The value can be
     * COVERED, NOT_COVERED or NOT_DETERMINED.
     *
     */
    public COVERED_TYPE isCovered (DicomLocatorPath locPath) {
        s_logger.finest ("Enter isCovered(DicomLocatorPath) ");

        if (isMidTier())
            throw new DicomRuntimeException ("isCovered() is not supported on " +
                                             "mid-tier",
                                             53990);

        DicomRepos.COVERED_TYPE isCoveredRes =
            DicomRepos.COVERED_TYPE.NOT_DETERMINED;

        // return coverage result
        try {
            if (getRepos().getSTLDocument() != null) {
                if (getRepos().getStoredTagList().covers (locPath)) {
                    isCoveredRes =
                            DicomRepos.COVERED_TYPE.COVERED;
                    s_logger.finest ("loc path is COVERED");
                } else {
                    isCoveredRes =
                            DicomRepos.COVERED_TYPE.NOT_COVERED;
                    s_logger.finest ("loc path is NOT COVERED");
                }
            } else {
                isCoveredRes =
                        DicomRepos.COVERED_TYPE.NOT_DETERMINED;
                s_logger.finest ("No STL exists, return NOT_DETERMINED");
            }
        } catch (DicomRuntimeException dre) {
            isCoveredRes =
                    DicomRepos.COVERED_TYPE.NOT_DETERMINED;
            s_logger.log (Level.SEVERE, "error during isCovered() ", dre);
        }

        final DicomRepos.COVERED_TYPE finalCoverType = isCoveredRes;
        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "Return values: isCovered: " + finalCoverType ;
            }
        });
        s_logger.finest ("Leave isCovered(DicomLocatorPath) ");

        return isCoveredRes;
    }

    /**
     * Determines if the LocatorPath in a mapping document are covered in the STL. This method
     * retrieves all the locator paths in a document, then checks for coverage by comparing them
     * against the STL locators.
     *
     * @param docName Name of the mapping document.
     * @param p_isCovered NOT_COVERED if a LocatorPath is not covered, otherwise the result of the
     * last checked LocatorPath. NOT_DETERMINED is returned if there is no STL, the document has no
     * mapped paths, or an error occurred.
     * @param p_errorText The first LocatorPath that implies a NOT_COVERED result, or the error text.
     *
     * @return The integer error code or 0 (no error) if the method has not failed.
     *
     * @ord.callout isCovered The method to inquire over LocatorPath coverage.
     * DicomRepos.COVERED_TYPE Enumeration representing the type (COVERED, NOT_COVERED,
     * NOT_DETERMINED) of the coverage result.
     *
     */
    public static int isCovered_MP (String docName, Integer[] p_isCovered,
                                    String[] p_errorText) {
        s_logger.finest ("Enter isCovered_MP() ");

        if (isMidTier())
            throw new DicomRuntimeException ("isCovered_MP() is not supported on " +
                                             "mid-tier",
                                             53990);

        int errorCode =
            0;
        p_isCovered[0] =
                COVERED_TYPE.NOT_DETERMINED.intValue();
        p_errorText[0] = "";
        COVERED_TYPE isCoveredRes =
            COVERED_TYPE.NOT_DETERMINED;
        try {
            DicomMappingDoc mappingDoc =
                getRepos().getMappingDocument (docName);
            if (mappingDoc == null)
                throw new DicomRuntimeException ("Mapping document not found: " +
                                                 docName, 53990);
            Vector mappedTags =
                mappingDoc.getMappedTags();
            if (getRepos().getSTLDocument() == null) {
                s_logger.finest ("No STL exists");
                isCoveredRes =
                        COVERED_TYPE.NOT_DETERMINED;
            } else {
                if (!mappedTags.isEmpty()) {
                    getRepos().getStoredTagList();
                    for (Iterator it = mappedTags.iterator(); it.hasNext();) {
                        DicomLocatorPath dlp =
                            (DicomLocatorPath) it.next();
                        isCoveredRes =
                                getRepos().isCovered (dlp);
                        if (isCoveredRes == COVERED_TYPE.NOT_COVERED) {
                            p_errorText[0] =
                                    dlp.toString();
                            break;
                        }
                    }
                } else {
                    s_logger.finest (new Lazy <String>() {
                        @Override
                        public String force() {
                            return "mapping doc: " + docName +
                                    " has no mapped paths";
                        }
                    });
                    isCoveredRes =
                            COVERED_TYPE.NOT_DETERMINED;
                }
            }
        } catch (DicomRuntimeException dre) {
            isCoveredRes =
                    COVERED_TYPE.NOT_DETERMINED;
            errorCode =
                    dre.getErrorCode();
            p_errorText[0] =
                    dre.getMessage();
            s_logger.log (Level.SEVERE, p_errorText[0], dre);
        }

        p_isCovered[0] =
                isCoveredRes.intValue();
        final Integer isCovered =
            p_isCovered[0];
        final String errorText =
            p_errorText[0];

        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "Return values: isCovered: " + isCovered +
                        " errorText: " + errorText;
            }
        });
        s_logger.finest ("Leave isCovered_MP() ");

        return errorCode;
    }

    /**
     * Determines if the LocatorPath in a constraint document are covered in the STL. This method
     * retrieves the constraint locator paths in a document, then checks for coverage by comparing
     * them against the STL locators. Locator paths with macro parameters are not checked.
     *
     * @param docId docId of the constraint document = document in a transactional table
     * @param p_isCovered COVERED if the document has no locator paths, NOT_COVERED if a
     * LocatorPath is not covered, otherwise the result of the last checked LocatorPath.
     * NOT_DETERMINED is returned if there is no STL or an error occurred.
     * @param p_errorText The first LocatorPath that implies a NOT_COVERED result, or the error text.
     *
     * @return The integer error code or 0 (no error) if the method has not failed.
     *
     */
    public static int isCovered_CT (int docId, Integer[] p_isCovered,
                                    String[] p_errorText) {
        s_logger.finest ("Enter isCovered_CT() ");

        if (isMidTier())
            throw new DicomRuntimeException ("isCovered_CT() - not " + 
                                             "supported on mid-tier",
                                             53990);

        int errorCode =
            0;
        p_isCovered[0] =
                COVERED_TYPE.NOT_DETERMINED.intValue();
        p_errorText[0] = "";
        COVERED_TYPE isCoveredRes =
            COVERED_TYPE.NOT_DETERMINED;
        OraclePreparedStatement sqlStmt =
            null;
        OracleResultSet rs =
            null;
        try {
            String sqlStr =
                "select locator_path, has_macro_param from " +
                "ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK  where doc_id = ? ";
            sqlStmt =
                (OraclePreparedStatement) getRepos().m_conn.prepareCall (sqlStr);
            sqlStmt.setInt (1, docId);
            rs =
                (OracleResultSet) sqlStmt.executeQuery();

            if (getRepos().getSTLDocument() == null) {
                s_logger.finest ("No STL exists");
                isCoveredRes =
                        COVERED_TYPE.NOT_DETERMINED;
            } else if (!rs.next()) {
                isCoveredRes =
                        COVERED_TYPE.COVERED;
            } else {
                do {
                    String locPath =
                        rs.getString ("LOCATOR_PATH");
                    // locator paths with macro parameters are not checked
                    if (rs.getInt ("HAS_MACRO_PARAM") != 1) {
                        isCoveredRes =
                                getRepos().isCovered (DicomLocatorPath.createLocatorPath (locPath,
                                                                                          false));
                        if (isCoveredRes == COVERED_TYPE.NOT_COVERED) {
                            p_errorText[0] =
                                    locPath;
                            break;
                        }
                    }
                } while (rs.next());
            }

            rs.close();
            sqlStmt.close();

        } catch (DicomRuntimeException dre) {
            isCoveredRes =
                    COVERED_TYPE.NOT_DETERMINED;
            errorCode =
                    dre.getErrorCode();
            p_errorText[0] =
                    dre.getMessage();
            s_logger.log (Level.SEVERE, p_errorText[0], dre);
        } catch (SQLException e) {
            isCoveredRes =
                    COVERED_TYPE.NOT_DETERMINED;
            errorCode =
                    e.getErrorCode();
            p_errorText[0] =
                    e.getMessage();
            s_logger.log (Level.SEVERE, p_errorText[0], e);
        } catch (DicomException de) {
            isCoveredRes =
                    COVERED_TYPE.NOT_DETERMINED;
            errorCode =
                    de.getErrorCode();
            p_errorText[0] =
                    de.getMessage();
            s_logger.log (Level.SEVERE, p_errorText[0], de);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (sqlStmt != null)
                    sqlStmt.close();
            } catch (SQLException e) {
                s_logger.log (Level.SEVERE, "error during cleanup ", e);
            }
        }

        p_isCovered[0] =
                isCoveredRes.intValue();
        final Integer isCovered =
            p_isCovered[0];
        final String errorText =
            p_errorText[0];

        s_logger.finest (new Lazy <String>() {
            @Override
            public String force() {
                return "Return values: isCovered: " + isCovered +
                        " errorText: " + errorText;
            }
        });
        s_logger.finest ("Leave isCovered_CT() ");

        return errorCode;
    }    
    
    /**
     * Explicitly call the setDataModel method. If the midTier flag is set and the mid-tier
     * repository is loaded, skip loading the model, otherwise reload the model into the repository.
     *
     * @throws DicomException
     */
    public static void setDataModel() throws DicomException {
        setDataModel (false);
    }

    private boolean isMidTierReposLoaded() {

        // check if the dictionary is loaded
        if (DicomDict.getDicomDict() == null ||
            DicomDict.getDicomDict().size() == 0) {
            return false;
        }

        // check if uid is loaded
        if (getUidDocument() == null ||
            getUidDocument().getUidMap() == null ||
            getUidDocument().getUidMap().size() == 0) {
            return false;
        }

        // check if runtime prefs is loaded:
        // a conformance level of 0 means the runtime preferences are not loaded
        if (DicomPref.getRuntimePref() == null ||
            (DicomPref.getRuntimePref().getConformanceLevel() == 0)) {
            return false;
        }
        
        return true;
    }

    /**
     * Loads the mid-tier repository from the XML resource documents.
     * @param p_resetFlag if true, the midTier flag is cleared and the model is always reloaded.
     * @throws DicomException
     */
    public static void setDataModel(final boolean p_resetFlag) throws DicomException {
        
        if (s_logger.isLoggable (Level.FINEST))
            s_logger.finest ("setDataModel(): enter");

        // p_resetFlag clears the midtier flag
        if (p_resetFlag) {
            clearMidTierFlag();
        } else {
            // check if loadrepos called  already if called return
            if (isMidTier() && getRepos().isMidTierReposLoaded()) {
                if (s_logger.isLoggable (Level.FINEST))
                    s_logger.finest ("Midtier repos already loaded, return");
                return;
            }
        }    

        
        if (s_logger.isLoggable (Level.FINEST))
            s_logger.finest ("setDataModel(): checkResourceExists");

        // check if the resources exist
        DicomDoc.checkResourceExists();

        if (s_logger.isLoggable (Level.FINEST))
            s_logger.finest ("setDataModel(): after checkResourceExists");

        try {
            if (s_logger.isLoggable (Level.FINEST))
                s_logger.finest ("setDataModel(): loading midtier repos");

            // loadrepos called 
            setMidTierFlag();
            getRepos().loadRepos_midTier();

            DicomDtUI.setDataModel();

        } catch (DicomException de) {

            // model not loaded
            clearMidTierFlag ();
            getRepos().clear();
            throw new DicomRuntimeException ("Error loading repository", de,
                                             53990);
        }

        if (s_logger.isLoggable (Level.FINEST))
            s_logger.finest ("setDataModel(): exit");

    }


    /**
     * Sets the data model of this package by loading the repository from the database.
     *
     * @param modelName The name of the model.
     * @param userName The user name.
     *
     * @throws DicomException
    **/
    public static void setDataModel(String modelName, String userName) throws DicomException {
        // remember the user name
        s_userName = userName;
        getRepos().setDataModelPrv(modelName);

        if (DicomPref.getRuntimePref().getConformanceLevel() != 0) {
            DicomDtUI.setDataModel();
        }

    }

    /**
     * Checks if the data model is loaded in Java.
     *
     * @return 1 if the VR-DT map is loaded, 0 otherwise.
     */

    public static int isModelLoaded_java(String modelName, String bcValFlag) throws DicomException {
        // the model is loaded if the VR-DT map is loaded
        if (getRepos().isVrDtMapLoaded())
           return 1;
        else
           return 0;
    }
    
    /**
     * Check the validility of the tag's value
     */
    public static int isTagValueValid(String tag, String tagValue) {
        
        s_logger.finest (new Lazy<String> () {
            @Override
            public String force () {
                return "Checking (tag, value) : (" + tag + ", " + tagValue + ")";
            }
        });
        
        try {
            // instantiate the DataType object corresponding to tag
            // and read the value to check if it is valid
            DicomDt dt = 
                DicomDt.create(DicomLocatorPath.getLocatorPathMacroType(tag));
            
            dt.read(tagValue);
            
            return 1;
        } catch (final Throwable t) {
            s_logger.fine (new Lazy<String> () {
                @Override
                public String force () {
                    return "The tag (" + tag + ") value (" + tagValue 
                    + ") is not valid:" + t.getMessage();
                }
            });
        }
        
        return 0;
    }

    /**
     * Load the mid-tier repository from the XML resource documents.
     */
    private void loadRepos_midTier() throws DicomException {
        if (s_logger.isLoggable (Level.FINEST))
            s_logger.finest ("Enter loadRepos_midTier() ");

        if (!isMidTier())
            throw new DicomRuntimeException ("Cannot loadRepos():midtier flag not set",
                                             53990);

        clear();

        DicomStdDictDoc stdDictDoc =
            new DicomStdDictDoc ("ordcmsd.xml");
        m_dicomDocs.put ("ordcmsd.xml", stdDictDoc);

        DicomPrvDictDoc prvDictDoc =
            new DicomPrvDictDoc ("ordcmpv.xml");
        m_dicomDocs.put ("ordcmpv.xml", prvDictDoc);

        m_uidDoc =
            new DicomUidDoc ("ordcmui.xml");
        m_dicomDocs.put ("ordcmui.xml", m_uidDoc);

        DicomPrefDoc prefDoc =
            new DicomPrefDoc ("ordcmpf.xml");
        m_dicomDocs.put ("ordcmpf.xml", prefDoc);

        long startTime =
            0L;
        if (s_logger.isLoggable (Level.FINER))
            startTime = System.currentTimeMillis();

        stdDictDoc.processDocument();
        if (s_logger.isLoggable (Level.FINER)) {
            long endTime = System.currentTimeMillis();
            s_logger.finest ("sd time: " + (endTime - startTime) + "ms");
            startTime = System.currentTimeMillis();
        }

        prvDictDoc.processDocument();
        if (s_logger.isLoggable (Level.FINER)) {
            long endTime = System.currentTimeMillis();
            s_logger.finest ("pv time: " + (endTime - startTime) + "ms");
            startTime = System.currentTimeMillis();
        }

        m_uidDoc.processDocument();
        if (s_logger.isLoggable (Level.FINER)) {
            long endTime = System.currentTimeMillis();
            s_logger.finest ("uid time: " + (endTime - startTime) + "ms");
            startTime = System.currentTimeMillis();
        }

        prefDoc.processDocument();
        loadVrDtMaps_midTier();
        if (s_logger.isLoggable (Level.FINER)) {
            long endTime = System.currentTimeMillis();
            s_logger.finest ("pref time: " + (endTime - startTime) + "ms");
            s_logger.finest ("Leave loadRepos_midTier() ");
        }

        s_logger.finest ("Std Dict size: " + m_dict.size());
        getDictionary().print();
    }

    /**
     * Load the mapping between vr and dt names on the mid-tier.
     */
    private void loadVrDtMaps_midTier() throws DicomException {
        s_logger.finest ("In loadVrDtMaps_midTier()");

        try {
            DicomDTVRMap dtVrMap =
                new DicomDTVRMap();
            while (dtVrMap.next()) {
                m_vrDtMap.put (dtVrMap.getVR(), dtVrMap.getDT());
                m_dtVrNumMap.put (dtVrMap.getDT(),
                                   new Integer (dtVrMap.getVR_NUM()));
                m_vrVrNumMap.put (dtVrMap.getVR(),
                                   new Integer (dtVrMap.getVR_NUM()));
            }
            dtVrMap.reset();

            final int vrDtMapSize = m_vrDtMap.size();
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "m_vrDtMap.size()" + vrDtMapSize;
                }
            });
            final int vrvrNumSize = m_vrVrNumMap.size();
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "m_vrVrNumMap.size()" + vrvrNumSize;
                }
            });
        } catch (Exception ex) {
            throw new DicomException ("load vr-dt - " + ex.getMessage(), ex,
                                      53112);
        }
        s_logger.finest ("loadVrDtMaps() - done");
    }

    private void setDataModelPrv(String modelName) throws DicomException {
        loadRepos();
        m_modelName = modelName;
    }

    /**
     * Loads the data model through the database.
     */
    private void loadJavaModel() {
        CallableStatement stmt =
            null;
        DicomRuntimeException dicomExc =
            null;
        s_logger.finest ("Enter Java: loadJavaModel");

        try {
            if (m_conn == null) {
                m_conn =
                        new OracleDriver().defaultConnection();
                m_conn.setAutoCommit (false);
            }
        } catch (Exception exception) {
            throw new DicomRuntimeException ("DB Connection error: " +
                    exception.getMessage(), exception,
                    53910);
        }

        final String sqlStr =
            "BEGIN  ord_dicom.setDataModel;  END; ";
        try {
            stmt =
                    m_conn.prepareCall (sqlStr);
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "sqlStr: " + sqlStr;
                }
            });
            stmt.execute();
        } catch (Exception ex) {
            dicomExc =
                    new DicomRuntimeException ("DB Connection error: " +
                    ex.getMessage(), ex, 53112);
            throw dicomExc;
        } finally {
            s_logger.finest ("in finally");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                if (dicomExc == null) {
                    dicomExc =
                            new DicomRuntimeException ("Got error closing stmt - " +
                            ex.getMessage(), ex, 53112);
                }
                throw dicomExc;
            }
        }
        s_logger.finest ("Leave loadJavaModel");
    }

    private boolean isVrDtMapLoaded() {
        if (m_vrDtMap.isEmpty())
            return false;
        return true;
    }

    /**
     * Checks that the data model is loaded; if it is loaded only in the database, loads it in
     * Java.
     */
    public void checkDataModel() {
        s_logger.finest ("Enter checkDataModelLoaded()");

        if (!isVrDtMapLoaded()) {
            if (!isModelLoaded_sql()) {
                throw new DicomRuntimeException ("DataModel is not loaded",
                                                 53111);
            }
            loadJavaModel();
        }

        s_logger.finest ("Leave checkDataModelLoaded()");
    }

    /**
     * Checks if the data model is loaded in the database. An error during the query is logged and
     * false is returned.
     */
    private boolean isModelLoaded_sql() {
        PreparedStatement stmt =
            null;
        ResultSet rs =
            null;
        DicomRuntimeException dicomExc =
            null;
        int found =
            0;
        s_logger.finest ("Enter Java: isModelLoaded_sql");

        try {
            if (m_conn == null) {
                m_conn =
                        new OracleDriver().defaultConnection();
                m_conn.setAutoCommit (false);
            }
        } catch (Exception exception) {
            throw new DicomRuntimeException ("DB Connection error: " +
                    exception.getMessage(), exception,
                    53910);
        }

        try {
            final String sqlStr =
                " select 1 from orddata.orddcm_documents where doc_name = ? ";
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "sqlStr: " + sqlStr;
                }
            });
            stmt =
                    m_conn.prepareStatement (sqlStr);
            stmt.setString (1, "ordcmsd.xml");
            rs =
                    stmt.executeQuery();
            while (rs.next()) {
                found =
                        rs.getInt (1);
            }
            rs.close();

            if (found == 1) {
                s_logger.finest ("Leave isModelLoaded_sql: return true");
                return true;
            }
            s_logger.finest ("Leave isModelLoaded_sql:return false");
            return false;
        } catch (final SQLException sqle) {
            dicomExc =
                    new DicomRuntimeException ("isModelLoaded_sql: " +
                    sqle.getMessage(), sqle, 53112);
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "SQLException: " + sqle.getMessage();
                }
            });
        } catch (final Exception ex) {
            dicomExc =
                    new DicomRuntimeException ("isModelLoaded_sql: " +
                    ex.getMessage(), ex, 53112);
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "Exception: " + ex.getMessage();
                }
            });
        } finally {
            s_logger.finest ("in finally");
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                if (dicomExc == null) {
                    dicomExc =
                            new DicomRuntimeException ("Got error closing stmt or result set - " +
                            ex.getMessage(), ex, 53112);
                }
                throw dicomExc;
            }
        }

        s_logger.finest ("Returning default value false");
        s_logger.finest ("Leave isModelLoaded_sql");
        return false;
    }

    /**
     * Writes the dictionary, the UID document and the runtime preferences to a file.
     *
     * @param fileName The output file name.
     */
    public void dump(String fileName) {
        if (m_dicomDocs.isEmpty()) {
            s_logger.finest ("DataModel is empty or not loaded");
            return;
        }

        try {
            PrintWriter writer =
                new PrintWriter (new BufferedWriter (new FileWriter (fileName)));
            try {
                getDictionary().print (writer);
                getUidDocument().print (writer);
                DicomPref.getRuntimePref().print (writer);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
            s_logger.finest ("Exception occurred in dump() ");
            throw new DicomRuntimeException ("Could not dump to file: " + fileName,
                                             ex, 53990);
        }
    }

    void print() {
        for (String docName : m_dicomDocs.keySet()) {
            m_dicomDocs.get (docName).print();
        }

        s_logger.finest ("Std Dict size: " + m_dict.size());
        getDictionary().print();
        getUidDocument().print();
        DicomPref.getRuntimePref().print();

        if (!isMidTier()) {
            Iterator<String> it =
                m_mappingDocs.keySet().iterator();
            while (it.hasNext()) {
                s_logger.finest ("mapping doc name: " + it.next());
            }
        }
    }

    void listDocs() {
        for (String docName : m_dicomDocs.keySet()) {
            m_dicomDocs.get (docName).print();
        }
    }

    /**
     * Load the DICOM state from database. After load, Parsing and XSLT trees are correspondingly set
     * for the model, which enables the conversion functionality.
     *
     * @ord.callout {@link #clear},
     * {@link #loadVrDtMaps(Statement, ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadDocs(Statement,ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadStdDict(Statement, ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadMappingDocs(Statement, ResultSet)},
     * {@link #loadPrvDict(Statement, ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadStoredTagList(Statement, ResultSet)},
     * {@link #loadAnonDocs(Statement, ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadUidDefs(Statement, ResultSet)},
     * {@link oracle.ord.dicom.repos.DicomRepos#loadPreferences(Statement, ResultSet)},
     * {@link oracle.ord.dicom.ct.DicomCtRuleCache#loadConstraints(Connection)}
     *
     */
    private void loadRepos() throws DicomException {
        final Statement stmt;
        final ResultSet rSet =
            null;
        DicomException dicomExc =
            null;
        // clear the repos
        clear();

        try {
            if (m_conn == null) {
                m_conn =
                        new OracleDriver().defaultConnection();
                m_conn.setAutoCommit (false);
            }
            stmt =
                    m_conn.createStatement();
        } catch (Exception exception) {
            throw new DicomException ("DB Connection error: " +
                    exception.getMessage(), exception,
                    53910);
        }

        try {

            loadVrDtMaps (stmt, rSet);
            loadDocs (stmt, rSet);
            loadStdDict (stmt, rSet);
            loadMappingDocs (stmt, rSet);
            loadPrvDict (stmt, rSet);
            loadStoredTagList (stmt, rSet);
            loadAnonDocs (stmt, rSet);
            loadUidDefs (stmt, rSet);
            loadPreferences (stmt, rSet);

            // load constraints
            DicomCtRuleCache crc = DicomCtRuleCache.getRuleCache();
            crc.setUser(s_userName);
            crc.loadConstraints (m_conn);

            // Once we have loaded the repos, set the crc log handler
            crc.setLogHandler();
        } finally {
            try {
                if (rSet != null) {
                    rSet.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                if (dicomExc == null) {
                    dicomExc =
                            new DicomException ("Got error closing stmt or result set - " +
                            ex.getMessage(), ex, 53112);
                }
                throw dicomExc;
            }
        }

    } // load repos

    /**
     * The method loads users's anon rules and anon attrs into memory. Refer to ORDDCM_ANON_RULES_USR
     * and ORDDCM_ANON_ATTRS_USR for descriptions of these tables.
     *
     * param stmt statement retrieved from config connection. param rs result set from the db
     *
     * @ord.fieldused {@link #m_anonDocs anonDocs hashmap is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadAnonDocs (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("in loadAnonDocs()");

        DicomAnonDoc rtDoc =
            null;
        String doc_name =
            null;
        try {

            // 1. rules
            String sqlStr =
                "select  odoc.DOC_NAME DOC_NAME, odoc.DOC_TYPE_ID DOC_TYPE_ID, odoc.DOC_ID DOC_ID," +
                " oanr.RULE_TYPE_ID RULE_TYPE_ID, oanr.ANON_ACTION_TYPE_ID ANON_ACTION_TYPE_ID, " +
                "oanr.ANON_VALUE ANON_VALUE " +
                "from ORDDATA.ORDDCM_DOCS_USR odoc, ORDDATA.ORDDCM_ANON_RULES_USR oanr " +
                "where odoc.DOC_ID = oanr.DOC_ID";

            rs =
                    stmt.executeQuery (sqlStr);

            while (rs.next() != false) {

                doc_name =
                        rs.getString ("DOC_NAME");

                if (!m_anonDocs.containsKey (doc_name)) {
                    rtDoc =
                            new DicomAnonDoc (rs.getInt ("DOC_ID"), doc_name,
                                              rs.getInt ("DOC_TYPE_ID"));
                    m_anonDocs.put (rtDoc.getDocName(), rtDoc);
                }

                m_anonDocs.get (doc_name).addGlobalRule (rs.getInt ("RULE_TYPE_ID"),
                                                             DicomAttrAction.createAction (rs.getInt ("ANON_ACTION_TYPE_ID"),
                                                                                           rs.getString ("ANON_VALUE")));
            }

            rs.close();

            s_logger.finest ("load anon rules - done ");
        } // end rules query
        catch (SQLException ex) {
            throw new DicomException ("load anon rules - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load anon rules - " + ex.getMessage(),
                                      ex, 53112);
        }

        try {
            // 2. anon attrs

            String sqlStr =
                "select  odoc.DOC_NAME DOC_NAME " + ",odoc.DOC_ID DOC_ID, " +
                "oana.TAG TAG, oana.ANON_ACTION_TYPE_ID ANON_ACTION_TYPE_ID, " +
                "oana.ANON_VALUE ANON_VALUE, oana.TAG_DESC TAG_DESC " +
                "from ORDDATA.ORDDCM_DOCS_USR odoc, ORDDATA.ORDDCM_ANON_ATTRS_USR oana " +
                "where odoc.DOC_ID = oana.DOC_ID";
            rs =
                    stmt.executeQuery (sqlStr);

            while (rs.next() != false) {
                doc_name =
                        rs.getString ("DOC_NAME");
                rtDoc =
                        m_anonDocs.get (doc_name);

                try {
                    rtDoc.addAttrRule (rs.getString ("TAG"),
                                         DicomAttrAction.createAction (rs.getInt ("ANON_ACTION_TYPE_ID"),
                                                                       rs.getString ("ANON_VALUE")));
                } catch (DicomRuntimeException de) {
                    if (de.getErrorCode() == 53018) {
                        throw new DicomRuntimeException (doc_name,
                                                         53018);
                    } else
                        throw de;
                }

            }

            rs.close();

        } // end attrs query
        catch (SQLException ex) {
            throw new DicomException ("load anon attrs - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load anon attrs - " + ex.getMessage(),
                                      ex, 53112);
        }

        s_logger.finest ("load anon attrs - done");

    }

    /**
     * The method loads users's uid definitions into memory. Refer to ORDDCM_UID_DEFS_USR for
     * descriptions of this table.
     *
     * param stmt statement retrieved from config connection. param rs result set from the db
     *
     * @ord.fieldused {@link #m_uidDoc uidDoc object is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadUidDefs (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("in loadUidDefs()");

        try {

            // 1. load user uid definitions

            String sqlStr =
                "select " +
                " odoc.DOC_ID DOC_ID " +
                ",odoc.DOC_NAME DOC_NAME " +
                ",odoc.DOC_TYPE_ID DOC_TYPE_ID " +
                ",ouid.DICOM_UID DICOM_UID " +
                ",ouid.NAME NAME " +
                ",decode(ouid.CLASSIFICATION, " +
                "'transferSyntax', 1, " +
                "'storageClass',   2, " +
                "'frameOfRef',     3, " +
                "'ldapOID',        4, " +
                "'entityID',       5, " +
                "'other',          6) CLASSIFICATION " +
                ",ouid.ISLE ISLE " +
                ",ouid.ISEVR ISEVR " +
                ",ouid.ISCOMPRESSED ISCOMPRESSED " +
                ",ouid.ISRETIRED  ISRETIRED " +
                ",decode(ouid.CONTENTTYPE, 'image',    1, " +
                                            "'waveform', 2, " +
                                            "'report',   3, " +
                                            "'other',    4 ) CONTENTTYPE " +
                ",ouid.UID_DESC   UID_DESC " +
                "from ORDDATA.ORDDCM_DOCS_USR odoc, " +
                    "ORDDATA.ORDDCM_UID_DEFS_USR ouid " +
                "where odoc.DOC_ID = ouid.DOC_ID";

            rs =
                    stmt.executeQuery (sqlStr);

            DicomUidDef rtDef =
                null;

            while (rs.next() != false) {
                if (m_uidDoc == null) {
                    m_uidDoc =
                            new DicomUidDoc (rs.getInt ("DOC_ID"),
                                             rs.getString ("DOC_NAME"),
                                             rs.getInt ("DOC_TYPE_ID"));
                }

                rtDef =
                        new DicomUidDef (rs.getString ("DICOM_UID"),
                                            rs.getString ("NAME"),
                                            rs.getInt ("CLASSIFICATION"),
                                            rs.getInt ("ISLE"),
                                            rs.getInt ("ISEVR"),
                                            rs.getInt ("ISCOMPRESSED"),
                                            rs.getInt ("ISRETIRED"),
                                            rs.getInt ("CONTENTTYPE"),
                                            rs.getString ("UID_DESC"));

                m_uidDoc.add (rtDef);
            }

            rs.close();

        } // end uid defs query
        catch (SQLException ex) {
            throw new DicomException ("load uid defs - " + ex.getMessage(), ex,
                                      53112);
        } catch (Exception ex) {
            throw new DicomException ("load uid defs - " + ex.getMessage(), ex,
                                      53112);
        }

        s_logger.finest ("loadUidDefs() - done");

    }

    /**
     * The method loads preferences into memory. Refer to ORDDCM_RT_PREF_PARAMS_USR for descriptions
     * of the runtime preferences table
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @throws DicomException
     */
    private void loadPreferences (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("In loadPreferences()");

        try {
            String sqlStr =
                "select   " +
                "doc.DOC_NAME DOC_NAME " +
                ",doc.DOC_TYPE_ID DOC_TYPE_ID " +
                ",rtpref.NAME  NAME " +
                ",rtpref.VALUE VALUE " +
                "from ORDDATA.ORDDCM_DOCS_USR doc, " +
                    "ORDDATA.ORDDCM_RT_PREF_PARAMS_USR rtpref " +
                "where doc.DOC_ID = rtpref.DOC_ID";

            rs =
                    stmt.executeQuery (sqlStr);

            while (rs.next() != false) {
                // set the preference value
                // the preference code is sent in as the column 'NAME'.
                DicomPref.getRuntimePref().setPrefParam (rs.getString ("NAME"),
                                                         rs.getString ("VALUE"));
            }

            // cleanup
            rs.close();

        } // end query of preferences table
        catch (SQLException ex) {
            throw new DicomException ("load runtime prefs - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load runtime prefs - " + ex.getMessage(),
                                      ex, 53112);
        }

        s_logger.finest ("loadPreferences() - done ");
    } // end loadPreferences

    /**
     * The method loads the user's stored tag list into memory.
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @throws DicomException
     */
    private void loadStoredTagList (Statement stmt, ResultSet rs) throws DicomException {

        s_logger.finest ("in loadStoredTagList()");

        // if a user STL exists, replace the default STL with the stored tags
        // and the mandatory tags
        if (existsUserSTLDoc()) {
            s_logger.finest ("Before loading stored tags ");

            m_STL_locPathGroup =
                    new DicomLocatorPathGroup();

            try {
                String sqlStr =
                    "select distinct  " + "odtag.ATTR_TAG ATTR_TAG " +
                    "from ORDDATA.ORDDCM_STORED_TAGS_USR odtag";

                rs =
                        stmt.executeQuery (sqlStr);

                while (rs.next() != false) {

                    DicomLocatorPath lp =
                        DicomLocatorPath.createLocatorPath (rs.
                                                                getString ("ATTR_TAG"),
                                                                false);

                    m_STL_locPathGroup.broaden (lp);
                }

                rs.close();

                // add the mandatory tags now to the stored tag list
                m_STL_locPathGroup =
                        DicomLocatorPathGroup.merge (m_STL_locPathGroup,
                                                     s_mandatoryTagList);
            } // end query for STL
            catch (SQLException ex) {
                throw new DicomException ("Load stored tags - " + ex.getMessage(),
                                          ex, 53112);
            } catch (Exception ex) {
                throw new DicomException ("Load stored tags - " + ex.getMessage(),
                                          ex, 53112);
            }

        } else
            s_logger.finest ("No user-defined stored tag list found");

        s_logger.finest ("loadStoredTagList() - done");

    }

    /**
     * Load the private dictionary attributes into memory.
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @throws DicomException
     *
     */
    private void loadPrvDict (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("in loadPrvDict()");

        String sqlStr2 = 
            "select oda.DA_ID DA_ID " +
            " ,opa.PA_ID PA_ID " +
            ",opa.TAG TAG " +
            " ,opa.NAME NAME " +
            ",opa.VR VR " +
            " ,opa.VM VM " +
            " ,opa.ISRETIRED ISRETIRED " +
            " ,opa.ISWILDCARD ISWILDCARD " +
            ",opa.DEFINER_NAME DEFINER_NAME " +
            ",opa.DEFINER_UID DEFINER_UID " +
            ",opa.START_TAG START_TAG " +
            ",opa.END_TAG END_TAG " +
            "from ORDDATA.ORDDCM_DICT_ATTRS_USR oda " +
            ",ORDDATA.ORDDCM_PRV_ATTRS_USR opa " +
            " where oda.PA_ID = opa.PA_ID ";

        try {
            rs = stmt.executeQuery (sqlStr2);

            String vrStr =
                null;
            String dt =
                null;
            Integer vr_num =
                null;

            while (rs.next() != false) {

                vrStr =
                        rs.getString ("VR");
                dt =
                        m_vrDtMap.get (vrStr);

                vr_num =
                        m_vrVrNumMap.get (vrStr);
                if (vr_num == null) {
                    vr_num =
                            new Integer (-2);
                }

                if (rs.getString ("TAG") != null) {

                    DicomDictAttr rtAttr =
                        new DicomDictAttr (rs.getString ("TAG"),
                                                                                                                        rs.getString ("DEFINER_NAME"),
                                                                                                                        rs.getInt ("PA_ID"),
                                                                                                                        rs.getInt ("DA_ID"),
                                                                                                                        rs.getString ("NAME"),
                                                                                                                        vr_num,
                                                                                                                        rs.getString ("VM"),
                                                                                                                        rs.getInt ("ISRETIRED"),
                                                                                                                        rs.getInt ("ISWILDCARD"),
                                                                                                                        rs.getString ("DEFINER_UID"),
                                                                                                                        dt);

                    m_dict.add (rtAttr);
                } else {
                    DicomDictAttrRange rtRangeAttr =
                        new DicomDictAttrRange (rs.getString ("TAG"),
                                                                                                                                         rs.getString ("DEFINER_NAME"),
                                                                                                                                         rs.getInt ("PA_ID"),
                                                                                                                                         rs.getInt ("DA_ID"),
                                                                                                                                         rs.getString ("NAME"),
                                                                                                                                         vr_num,
                                                                                                                                         rs.getString ("VM"),
                                                                                                                                         rs.getInt ("ISRETIRED"),
                                                                                                                                         rs.getInt ("ISWILDCARD"),
                                                                                                                                         rs.getString ("DEFINER_UID"),
                                                                                                                                         dt,
                                                                                                                                         rs.getString ("START_TAG"),
                                                                                                                                         rs.getString ("END_TAG"));

                    m_dict.add (rtRangeAttr);
                }

            } // end while

            rs.close();

        } // end try block
        catch (SQLException ex) {
            throw new DicomException ("load prv dictionaries - " +
                                      ex.getMessage(), ex,
                                      53112);
        } catch (Exception ex) {
            throw new DicomException ("load prv dictionaries - " +
                                      ex.getMessage(), ex,
                                      53112);
        }

        s_logger.finest ("loadPrvDict() - done");
        
    } // end loadPrvDict

    /**
     * Load mapping documents
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @ord.fieldused {@link #m_mappingDocs mapping docs collection is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadMappingDocs (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("In loadMappingDocs()");

        try {
            // 1. load info model document definition
            String sqlStr =
                "select " + "docs.DOC_ID DOC_ID " +
                ",docs.DOC_NAME DOC_NAME " +
                ",docs.DOC_TYPE_ID DOC_TYPE_ID " +
                ",mdocs.ROOT_TAG  ROOT_TAG " +
                ",mdocs.METADATA_NS METADATA_NS " +
                ",mdocs.MAPPED_ELEM MAPPED_ELEM " +
                ",mdocs.UNMAPPED_ELEM UNMAPPED_ELEM " +
                "from ORDDATA.ORDDCM_DOCS_USR docs " +
                ",ORDDATA.ORDDCM_MAPPING_DOCS_USR mdocs " +
                " where docs.DOC_ID = mdocs.DOC_ID ";

            rs =
                    stmt.executeQuery (sqlStr);
            while (rs.next() != false) {
                DicomMappingDoc mdoc =
                    new DicomMappingDoc (rs.getInt ("DOC_ID"),
                                         rs.getString ("DOC_NAME"),
                                         rs.getInt ("DOC_TYPE_ID"),
                                         rs.getString ("METADATA_NS"),
                                         rs.getString ("ROOT_TAG"),
                                         rs.getString ("MAPPED_ELEM"),
                                         rs.getString ("UNMAPPED_ELEM"));

                m_mappingDocs.put (mdoc.getDocName(), mdoc);
            }

            rs.close();

        } // end query for mapping doc
        catch (SQLException ex) {
            throw new DicomException ("load mapping docs - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load mapping docs - " + ex.getMessage(),
                                      ex, 53112);
        }
        s_logger.finest ("After loading mapping document");

        try {
            // 2. load mapped paths
            String sqlStr =
                "select " + "docs.DOC_ID DOC_ID " + ",docs.DOC_NAME DOC_NAME " +
                ",mpaths.ATTR_TAG ATTR_TAG " +
                ",mpaths.REL_PATH REL_PATH " + ",mpaths.OCCURS OCCURS " +
                ",mpaths.NOT_EMPTY NOT_EMPTY " +
                ",mpaths.WRITE_TAG WRITE_TAG " +
                ",mpaths.WRITE_DEFINER WRITE_DEFINER " +
                ",mpaths.WRITE_NAME WRITE_NAME " +
                ",mpaths.WRITE_RAW_VALUE WRITE_RAW_VALUE " +
                "from ORDDATA.ORDDCM_DOCS_USR docs " +
                ",ORDDATA.ORDDCM_MAPPED_PATHS_USR mpaths " +
                " where docs.DOC_ID = mpaths.DOC_ID " + "order by mpaths.mpid asc";
            rs =
                    stmt.executeQuery (sqlStr);
            while (rs.next() != false) {
                DicomMappingPath mpath =
                    new DicomMappingPath (rs.getString ("ATTR_TAG"),
                                          rs.getString ("REL_PATH"),
                                          rs.getInt ("OCCURS"),
                                          rs.getInt ("NOT_EMPTY"),
                                          rs.getInt ("WRITE_TAG"),
                                          rs.getInt ("WRITE_DEFINER"),
                                          rs.getInt ("WRITE_NAME"),
                                          rs.getInt ("WRITE_RAW_VALUE"));

                String docName =
                    rs.getString ("DOC_NAME");
                DicomMappingDoc mdoc =
                    m_mappingDocs.get (docName);
                
                final ResultSet rsFinal = rs;
                
                s_logger.finest (new Lazy<String> () {
                    @Override
                    public String force() {
                        String attrTag;
                        try {
                            attrTag = rsFinal.getString("ATTR_TAG");
                        } catch (Throwable t) {
                            attrTag="";
                        }
                        return "Attribute Tag: " + attrTag;
                    }
                });
                
                s_logger.finest (new Lazy<String> () {
                    @Override
                    public String force() {
                        String relPath;
                        try {
                            relPath = rsFinal.getString("REL_PATH");
                        } catch (Throwable t) {
                            relPath="";
                        }
                        return "Relative Path: " + relPath;
                    }
                });
                
                mdoc.addMappingPath (mpath);
            }

            rs.close();

        } // end query for mapped paths
        catch (SQLException ex) {
            throw new DicomException ("load mapped paths - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load mapped paths - " + ex.getMessage(),
                                      ex, 53112);
        }

        // Generate the XSLT tree for each mapping doc
        try {
            Iterator<DicomMappingDoc> itMappingDocs =
                m_mappingDocs.values().iterator();
            while (itMappingDocs.hasNext()) {

                DicomMappingDoc tmpDoc =
                    itMappingDocs.next();
                tmpDoc.setXSLT (DicomXSLTTreeRoot.createXSLTTree (tmpDoc));
            }

        }
        catch (Exception ex) {
            throw new DicomException ("Generate XSLT tree - " + ex.getMessage(),
                                      ex, 53112);
        }

        s_logger.finest ("loadMappingDocs() - done");

    } // end loadMappingDocs

    /**
     * The method loads DICOM Standard dictionary into memory.
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @ord.fieldused {@link #m_dict Standard dictionary is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadStdDict (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("In loadStdDict() ");

        try {
            String sqlStr =
                "select " + "oda.DA_ID DA_ID "
                + " ,osa.SA_ID SA_ID "
                + ",osa.TAG TAG " +
                " ,osa.NAME NAME " +
                ",osa.VR VR " +
                " ,osa.VM VM " +
                " ,osa.ISRETIRED ISRETIRED " +
                " ,osa.ISWILDCARD ISWILDCARD " +
                ",osa.DEFINER_NAME DEFINER_NAME " +
                ",osa.DEFINER_UID DEFINER_UID " +
                "from ORDDATA.ORDDCM_DICT_ATTRS_USR oda " +
                ",ORDDATA.ORDDCM_STD_ATTRS_USR osa " +
                " where oda.SA_ID = osa.SA_ID ";

            rs =
                    stmt.executeQuery (sqlStr);

            String vrStr =
                null;
            String dt =
                null;
            Integer vr_num =
                null;

            while (rs.next() != false) {
                vrStr =
                        rs.getString ("VR");
                dt =
                        m_vrDtMap.get (vrStr);
                vr_num =
                        m_vrVrNumMap.get (vrStr);
                if (vr_num == null) {
                    vr_num =
                            new Integer (-2);
                }

                DicomDictAttr rtAttr =
                    new DicomDictAttr (rs.getString ("TAG"),
                                           rs.getString ("DEFINER_NAME"),
                                           rs.getInt ("SA_ID"),
                                           rs.getInt ("DA_ID"),
                                           rs.getString ("NAME"), vr_num,
                                           rs.getString ("VM"),
                                           rs.getInt ("ISRETIRED"),
                                           rs.getInt ("ISWILDCARD"),
                                           rs.getString ("DEFINER_UID"), dt);
                m_dict.add (rtAttr);

            } // end while

            rs.close();

            final int daSize = m_dict.size();
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "Std dict size: " + daSize;
                }
            });
        } // end try block
        catch (SQLException ex) {
            throw new DicomException ("load std attrs - " + ex.getMessage(),
                                      ex, 53112);
        } catch (Exception ex) {
            throw new DicomException ("load std attrs - " + ex.getMessage(),
                                      ex, 53112);
        }
        s_logger.finest ("loadStdDict()  - done");

    } // end loadStdDict

    /**
     * The method loads the mapping between vr and dt names from the table ORDDCM_VR_DT_MAP.
     *
     * param stmt statement retrieved from runtime connection. param rs result set from the db
     *
     * @ord.fieldused {@link #m_vrDtMap vrDt hashMap is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadVrDtMaps (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("In loadVrDtMaps()");

        try {

            // 1. vr-dt mappings
            String sqlStr =
                "select VR_NUM, VR , DT from orddata.orddcm_vr_dt_map";
            rs =
                    stmt.executeQuery (sqlStr);
            while (rs.next() != false) {
                m_vrDtMap.put (rs.getString ("VR"), rs.getString ("DT"));
                m_dtVrNumMap.put (rs.getString ("DT"),
                                   new Integer (rs.getInt ("VR_NUM")));
                m_vrVrNumMap.put (rs.getString ("VR"),
                                   new Integer (rs.getInt ("VR_NUM")));
            }

            rs.close();

            final int vrDtMapSize = m_vrDtMap.size();
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "m_vrDtMap.size()" + vrDtMapSize;
                }
            });
            final int vrvrNumSize = m_vrVrNumMap.size();
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "m_vrVrNumMap.size()" + vrvrNumSize;
                }
            });
        } catch (SQLException ex) {
            throw new DicomException ("load vr-dt: " + ex.getMessage(), ex,
                                      53112);
        } catch (Exception ex) {
            throw new DicomException ("load vr-dt - " + ex.getMessage(), ex,
                                      53112);
        }
        s_logger.finest ("loadVrDtMaps() - done");

    } // end loadVrDtMaps()

    /**
     * The method loads the user documents from orddcm_docs_usr.
     *
     * param stmt statement retrieved from conn. param rs result set from the db
     *
     * @ord.fieldused {@link #m_dicomDocs m_dicomDocs hashMap is loaded with data.}
     *
     * @throws DicomException
     */
    private void loadDocs (Statement stmt, ResultSet rs) throws DicomException {
        s_logger.finest ("In loadDocs() ");

        DicomDoc rtDoc =
            null;

        try {
            String sqlStr =
                "select doc_id " + ",doc_name " + ",doc_type_id " +
                "from orddata.orddcm_docs_usr ";
            rs =
                    stmt.executeQuery (sqlStr);

            while (rs.next() != false) {

                int docId =
                    rs.getInt ("doc_id");
                String docName =
                    rs.getString ("doc_name");
                int docTypeId =
                    rs.getInt ("doc_type_id");
                rtDoc =
                        new DicomDoc (docId, docName, docTypeId);
                m_dicomDocs.put (docName, rtDoc);
            }

            rs.close();
        } // end query for documents
        catch (SQLException ex) {
            throw new DicomException ("load doc names and types - " +
                                      ex.getMessage(), ex,
                                      53112);
        } catch (Exception ex) {
            throw new DicomException ("load doc names and types - " +
                                      ex.getMessage(), ex,
                                      53112);
        }

        s_logger.finest ("loadDocs() - done ");

    } // end loadDocs

    /**
     * Get the dictionary.
     */
    DicomDict getDictionary() {
        return m_dict;
    }

    /**
     * Get the data attribute that matches the tag and definer name.
     *
     * @param tag The attribute tag.
     * @param definerName The definer name.
     *
     * @return The data attribute.
     */
    DicomDictAttr getDictAttr (String tag, String definerName) {
        return m_dict.getDictAttr (tag, definerName);
    }

    /**
     * Get the Stored Tag List.
     *
     * @return The STL locator path group.
     */
    DicomLocatorPathGroup getStoredTagList() {
        return m_STL_locPathGroup;
    }

    /**
     * Get the Mandatory Tag List .
     *
     * @return The mandatory tags used for computing coverage.
     */
    DicomLocatorPathGroup getMandatoryTagList() {
        return s_mandatoryTagList;
    }

    /**
     * Get the Mapping documents.
     */
    DicomMappingDoc getMappingDocument (String docName) {
        DicomMappingDoc mappingDoc =
            null;
        // mid-tier uses different mechanism for retrieving
        // the mapping document.
        if (isMidTier()) {
            if (docName.equalsIgnoreCase ("ordcmmp.xml")) {
                mappingDoc =
                        getMidtierMappingDocument ("ordcmmp.xml");
            } else {
                // mid-tier mapping supports only the default mapping document
                throw new DicomRuntimeException (docName + " " + 
                                                 "Mapping document is not " + 
                                                "supported on mid-tier",
                                                53990);
            }
        } else {
            DicomDoc.assertStr (docName, "docName");

            // check null the mapping docs
            DicomDoc.assertMap (m_mappingDocs, "m_mappingDocs");

            if (m_mappingDocs.containsKey (docName)) {
                mappingDoc =
                        m_mappingDocs.get (docName);
            }
        }

        if (mappingDoc == null) {
            s_logger.warning (new Lazy <String>() {
                @Override
                public String force() {
                    return "Mapping doc not found:" + docName;
                }
            });

        }
        return mappingDoc;
    }

    // This method returns the mapping doc used on the mid-tier.
    private DicomMappingDoc getMidtierMappingDocument (String docName) {

        // create the DicomMappingDoc
        DicomMappingDoc mpDoc =
            new DicomMappingDoc (3, docName,
                                     23,
                                     "http://xmlns.oracle.com/ord/dicom/metadata_1_0",
                                     "DICOM_OBJECT",
                                     null, null);
        try {
            mpDoc.setXSLT (DicomXSLTTreeRoot.createXSLTTree (mpDoc));
        } // try-catch block
        catch (Exception e) {
            throw new DicomRuntimeException ("Generate XSLT tree - " +
                    e.getMessage(), e,
                    53112);
        }

        return mpDoc;
    }

    /**
     * Get the Anonymization documents.
     */
    DicomAnonDoc getAnonDocument (String docName) {
        if (isMidTier())
            throw new DicomRuntimeException("Anonymity document is not " + 
                "supported on mid-tier", 53990);

        DicomAnonDoc anonDoc =
            null;

        DicomDoc.checkNull (docName, "docName");

        // check null the anon docs
        DicomDoc.assertMap (m_anonDocs, "m_anonDocs");

        if (m_anonDocs.containsKey (docName)) {
            anonDoc =
                    m_anonDocs.get (docName);
        }

        if (anonDoc == null) {
            s_logger.warning (new Lazy <String>() {
                @Override
                public String force() {
                    return "Anon doc not found:" + docName;
                }
            });

        }
        return anonDoc;
    }

    /**
     * Get the UID document.
     */
    DicomUidDoc getUidDocument() {
        return m_uidDoc;
    }

    /**
     * Get all the XML documents from the repository.
     */
    HashMap getDocuments() {
        return m_dicomDocs;
    }

    /**
     * Gets the VR number for the dtName.
     *
     * @param dtName The datatype name.
     *
     * @return The VR number, or 0 if none is found.
     *
     */
    int getVRNum (String dtName) throws DicomException {

        // check input and assert Map and Doc object
        DicomDoc.checkNull (dtName, "dtName");
        DicomDoc.assertMap (m_dtVrNumMap, "m_dtVrNumMap");

        if (m_dtVrNumMap.containsKey (dtName)) {

            Integer vrNum =
                m_dtVrNumMap.get(dtName);
            if (vrNum != null)
                return vrNum;
        }

        return 0;

    } // end getVRNum

    /**
     * Get the STL document.
     */
    DicomDoc getSTLDocument() {
        s_logger.finest ("in getSTLDocument()");

        if (isMidTier())
            throw new DicomRuntimeException ("STORED_TAG_LIST document is " + 
                "not supported on mid-tier",
                    53990);

        DicomDoc stlDoc =
            null;

        if (getDocuments() == null || getDocuments().isEmpty()) {
            s_logger.finest ("Repos is not loaded: docs hashmap is null");
            s_logger.finest ("in getSTLDocument(): returning null");
            return stlDoc;
        }

        for (Iterator it = m_dicomDocs.keySet().iterator(); it.hasNext();) {
            String name =
                (String) it.next();
            DicomDoc doc =
                (DicomDoc) m_dicomDocs.get (name);

            // 28 is the STL document type
            if (doc.getDocType() == 28) {
                stlDoc =
                        doc;
                s_logger.finest ("STL doc found, return instance");
                break;
            }
        }

        if (stlDoc == null)
            s_logger.finest ("STL doc not found, return null");

        return stlDoc;
    }

    /**
     * Check if a user-defined STL exists.
     */
    public boolean existsUserSTLDoc() {
        s_logger.finest ("in existsUserSTLDoc");

        boolean existsSTL =
            false;
        DicomDoc dcmDoc =
            getSTLDocument();

        if (dcmDoc != null) {
            final DicomDoc fdcmDoc = dcmDoc;
            s_logger.finest (new Lazy <String>() {
                @Override
                public String force() {
                    return "DocName: " + fdcmDoc.getDocName();
                }
            });
            existsSTL =
                    true;
            s_logger.finest ("in existsUserSTLDoc: returning true");
            return existsSTL;
        }

        s_logger.finest ("in existsUserSTLDoc: returning false");

        return existsSTL;
    }
} // class DicomRepos
