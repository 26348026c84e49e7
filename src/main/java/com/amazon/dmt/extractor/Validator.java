/*
 * Static checks that a configured source, target or folder can really be used, each returning
 * ValidationResult objects tagged with the field and, where it applies, the sub-task id they
 * concern. The main source overload rejects non-database endpoints and engine mismatches, then
 * builds a vendor extractor and a pooled DataSource and confirms a connection. It then loads
 * column metadata grouped by database and schema and probes each sub-task's table through a
 * QueryBuilder. Target and folder checks create and remove a nested test folder and file to prove
 * write access. The S3 check builds a client from key credentials and requires the bucket, and any
 * folder prefix, to exist.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.enums.CompressMethod;
import com.amazon.dmt.extractor.enums.DbEngineType;
import com.amazon.dmt.extractor.enums.EndpointType;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.TypeConverter;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.tomcat.jdbc.pool.DataSource;

public final class Validator {

    /**
     * Private constructor; the class is used only through its static members.
     */
    private Validator() {
    }

    /**
     * Returns a valid result with null field and id, via the deprecated two-argument constructor.
     */
    public static ValidationResult validate() {
        return new ValidationResult(true, "No errors");
    }

    /**
     * Only a file-system endpoint can pass. A null or empty location, or a location that does not
     * exist, is reported valid without any disk write.
     */
    public static ValidationResult validate(Endpoint endpoint) {
        if (endpoint == null) {
            return new ValidationResult(false, "Endpoint isn't specified", "endpoints", null);
        }

        if (endpoint.getType() != EndpointType.FS) {
            return new ValidationResult(false, "Invalid EndpointType", "target", null);
        }

        // Relies on an FS-typed endpoint being a FileSystemEndpoint.
        String location = ((FileSystemEndpoint) endpoint).getLocation();

        if (location != null && !location.isEmpty()) {
            try {
                Path pathLocation = Paths.get(location);
                if (Files.exists(pathLocation)) {
                    // Writes through two nested folders so that both directory creation and file
                    // writing are exercised. Deletion runs file first, then inner folder, then
                    // outer folder, because Files.delete fails on a non-empty directory.
                    Path pathDirs1 = pathLocation.resolve("testFolder1");
                    Path pathDirs2 = pathDirs1.resolve("testFolder2");
                    Files.createDirectories(pathDirs2);
                    Path testFile = pathDirs2.resolve("testFile.txt");
                    Files.write(testFile, "TestText".getBytes(StandardCharsets.UTF_8));
                    Files.delete(testFile);
                    Files.delete(pathDirs2);
                    Files.delete(pathDirs1);
                }
            } catch (SecurityException | IOException ex) {
                // Any I/O or security failure while creating, writing or deleting becomes an
                // invalid result that names the location and the host.
                return new ValidationResult(   false
                                            ,  String.format("Cannot validate/access shared location '%s' on %s.", location, endpoint.getHostname())
                                            ,  "target"
                                            ,  EndpointType.FS.toString());
            }
        }

        return new ValidationResult(true, "No errors", "target", EndpointType.FS.toString());
    }

    /**
     * On a failed endpoint type, engine or connection, returns one source-level failure followed
     * by one failure per sub-task. Otherwise it returns one result per sub-task, in input order.
     * An empty sub-task list that passes the engine check yields a single valid result carrying an
     * explanatory message.
     */
    @SuppressWarnings("resource")
	public static List<ValidationResult> validate(	 Endpoint             endpointPar, List<SubTask> subTasks
                                                    ,Vendor               vendor
                                                    ,PoolsProperties      poolsProperties
                                                    ,boolean              teradataFastexport
                                                    ,String               teradataCharset
                                                    ,TrustStore           trustStore
                                                    ,KeyStore 			  keyStore) {
		List<ValidationResult> results =new ArrayList<>();
		// A non-database source fails before any connection attempt, and each sub-task also gets
		// its own failure entry.
		if (endpointPar.getType() != EndpointType.DB) {
		    Log.writeInfo("Invalid Source EndpointType '%s'.", endpointPar.getType().toString());
			results.add(new ValidationResult(false, "Invalid EndpointType", "source", null));
			subTasks.forEach(st -> results.add(new ValidationResult(false, "Invalid Source EndpointType", "subTask", st.getId() )));
			return results;
		}
		DbEndpoint      endpoint   = (DbEndpoint) endpointPar;
		String          engine     = endpoint.getEngine() == null ? null : endpoint.getEngine().toString();

		// A null engine skips this check; otherwise the vendor and engine names must match,
		// ignoring case.
		if (engine != null && !vendor.toString().equalsIgnoreCase(engine)) {
			Log.writeInfo("Invalid Source Engine '%s'.", engine);
			results.add(new ValidationResult(false, "Invalid Engine", "engine", null));
			subTasks.forEach(st ->  results.add(new ValidationResult(false, "Invalid Source Engine", "subTask", st.getId() )));
			return results;
		}

		// Reported as valid rather than as a failure, and no connection is opened.
		if (subTasks.isEmpty()) {
			results.add( new ValidationResult(true, "Unable to identify assigned sub-task", "subTasks", null) );
			return results;
		}

		// Additional attributes are parsed per vendor, then fed both to the vendor properties and
		// to the extractor.
		Map<String, String> additionalProperties            = VendorUtils.parseAdditionalProperties(vendor, endpoint.getAdditionalAttributes());
		VendorProperties    vendorProperties                = VendorPropertiesImpl.createInstance(vendor, additionalProperties, teradataFastexport, teradataCharset);
		VendorExtractor     vendorExtractor                 = null;
		DataSource          dataSource                      = null;
		try {
			try {
			    Log.writeInfo("Task validator: Creating extractor instance...");
		        // SSL is requested only when the endpoint's SSL mode converts to true (false by
		        // default) and a trust store was supplied.
		        vendorExtractor = VendorExtractorImpl.createInstance(   vendorProperties
		                                                                            ,  endpoint.getHostname(),  endpoint.getPort().toString()
		                                                                            ,  endpoint.getDatabase()
		                                                                            ,  additionalProperties
		                                                                            ,  TypeConverter.getBoolean(endpoint.getSslMode(), false) && Objects.nonNull(trustStore));
				// Once this assignment succeeds, the finally block closes the pool on every exit
				// path, including the early return in the catch below.
				dataSource = ExtractorDataSource.getDataSource(     vendorExtractor
				                                                                , endpoint, 3600000
				                                                                , poolsProperties
				                                                                , trustStore
				                                                                , keyStore);
				Log.writeInfo("Task validator: Checking connection to source server...");
				ExtractorDataSource.checkEstablishConnection(dataSource);
			} catch (Throwable e) {
			    // Throwable is caught, so any failure while building the extractor or the pool, or
			    // while opening the first connection, becomes a source failure plus one failure
			    // per sub-task. Each entry carries the exception message, which may be null.
			    Log.writeError("Task validator: vendor validation failed. Error: %s", e, e.getMessage());
			    results.add(new ValidationResult(false, e.getMessage(), "source", null));
				subTasks.forEach(st -> results.add(new ValidationResult(false, e.getMessage(), "subTask", st.getId() )));
				return results;
			}

			Log.writeInfo("Validation started.");
			// Effectively final copies, so the lambdas below can capture them.
			DataSource ds = dataSource;
			VendorExtractor ve = vendorExtractor;
			Map<String, Map<String, List<String>>> tablesBySchemas = new HashMap<>();

			// Groups table names as database, then schema, then a list of tables. For example,
			// sub-tasks on db1.s1.t1 and db1.s1.t2 give {db1={s1=[t1,t2]}}. Two sub-tasks on the
			// same table add the name twice.
			Consumer<SubTask> consumer = subTask -> {
			    Map<String, List<String>> tbls = tablesBySchemas.computeIfAbsent(subTask.getSourceDbName(), k -> new HashMap<>());
			    List<String> lstring = tbls.computeIfAbsent(subTask.getSourceSchemaName(), k -> new ArrayList<>());
			    lstring.add(subTask.getSourceTableName());
			};
			subTasks.forEach(consumer);

			Map<String, Map<String, Map<String, List<Column>>>> columns = new HashMap<> ();
			// Runs one metadata lookup per database. A lookup that throws or returns null just
			// leaves that database out of the map.
			for (Map.Entry<String, Map<String, List<String>>> e : tablesBySchemas.entrySet()) {
			    try {
			        Map<String, Map<String, List<Column>>> clmns = QueryBuilder.getColumnsExt (ds, ve, e.getValue(), e.getKey());
			        if (clmns != null) {
			            columns.put(e.getKey(), clmns);
			        }
			    } catch (SQLException | DmtExtractorException e1) {
			        // OK to fail here, a more important validation is performed later.
			    }
			}

			List<ValidationResult> lvr;
			// If at least one database returned metadata, every sub-task is checked against that
			// map and the QueryBuilder is given the known columns. If none did, each sub-task
			// falls back to a QueryBuilder built without a column list.
			if (!columns.isEmpty()) {
			    Function<SubTask, ValidationResult> mapper = subTask -> {
			        try {
		                Map<String, Map<String, List<Column>>> schms = columns.get(subTask.getSourceDbName());
		                Map<String, List<Column>> tbls = schms == null? null : schms.get(subTask.getSourceSchemaName());
		                List<Column> tabCols = tbls == null? null : tbls.get(subTask.getSourceTableName());
		                // A miss at any of the three map levels, or an empty column list, fails
		                // the sub-task before any query is built.
		                if (tabCols == null || tabCols.isEmpty()) {
		                    return new ValidationResult(false,
		                            String.format("Cannot create subtask (id=%s) for %s. Reason: %s", subTask.getId(), subTask.subTaskDescription(), 
		                                    String.format("The metadata has no information about columns of the specified table "
		                                            + "(schema=%s; table=%s). Please make sure the names are correct (names are case sensitive).", 
		                                            subTask.getSourceSchemaName(), subTask.getSourceTableName())), 
		                            "subTask", subTask.getId());
		                } 
		                // The request is built from the sub-task plus fixed literal settings, only
		                // to construct the QueryBuilder for the access probe.
		                ExtractingRequest extractingRequest =  new ExtractingRequest(subTask, null, "unknown", 100, 100, 100L, CompressMethod.GZIP);
		                QueryBuilder query = new QueryBuilder(ds, ve, extractingRequest, tabCols);
		                query.verifyDataAccessibility();
		                return new ValidationResult(true, "No errors", "subTask", subTask.getId());
		            }
		            catch (SQLException e) {
		                // Only SQLException is turned into a result. Any other exception from the
		                // probe leaves the stream and the method, after the finally block has
		                // closed the pool.
		                return new ValidationResult(false, String.format("Cannot create subtask (id=%s) for %s. Reason: %s", subTask.getId(), subTask.subTaskDescription(), e.getMessage()), "subTask", subTask.getId());
		            }
			    };

			    // Results keep the sub-task order because the stream maps the list sequentially.
			    lvr = subTasks.stream().map(mapper).collect(Collectors.toList());
			} else {
			    Function<SubTask, ValidationResult> mapper = subTask -> {
		            try {
	                    ExtractingRequest   extractingRequest               = new ExtractingRequest(subTask, null, "unknown", 100, 100, 100L, CompressMethod.GZIP);
	                    QueryBuilder        query                           = new QueryBuilder(ds, ve, extractingRequest);
	                    query.verifyDataAccessibility();
		                return new ValidationResult(true, "No errors", "subTask", subTask.getId());
		            } catch (SQLException e) {
		                return new ValidationResult(false, String.format("Cannot create subtask (id=%s) for %s. Reason: %s", subTask.getId(), subTask.subTaskDescription(), e.getMessage()), "subTask", subTask.getId());
		            }
		        };

		        lvr = subTasks.stream().map(mapper).collect(Collectors.toList());
			}

		    Log.writeInfo("Validation finished.");
		    results.addAll(lvr);
		    return results;
		}

		finally { 
			if(dataSource != null) {
				// Closing here covers normal returns, the early return after a connection failure
				// and exceptions thrown during the probes.
				dataSource.close(true);
			}
		}
	}

	/**
	 * Ignores both arguments and always reports valid.
	 */
	public static ValidationResult validate(Endpoint endpointPar, Vendor vendor) {
		return new ValidationResult(true, "No errors");
	}

	/**
	 * Applies the same endpoint, engine and empty-list checks as the connection-based overload,
	 * but without any I/O, and returns only the first failure. The assigned sub-tasks are looked
	 * up before the type check.
	 */
	public static ValidationResult validate(Task task, String extractorName, com.amazon.dmt.enums.Vendor vendor) {

		Endpoint source = task.getEndpoints().getSource();
		List<SubTask> assignedSubTasks = task.getAssignedSubTasks(extractorName);
		if (source.getType() != EndpointType.DB) {
			return new ValidationResult(false, "Invalid EndpointType", "source", null);
		}

		DbEndpoint endpoint = (DbEndpoint) source;
		DbEngineType engine = endpoint.getEngine();

		if (engine != null && !vendor.toString().equalsIgnoreCase(engine.toString())) {
			return new ValidationResult(false, "Invalid Engine", "engine", null);
		}

		if (assignedSubTasks.isEmpty()) {
			return new ValidationResult(true, "Unable to identify assigned sub-task", "subTasks", null);
		}

		return new ValidationResult(true, "No errors", null, null);
	}

    /**
     * Unlike the endpoint check, a null or nonexistent path gives false here. True requires the
     * full create, write and delete cycle to succeed.
     */
    public static Predicate<Path> folderAccessValidator() {
        return (path) -> {
            if (path == null) {
                return false;
            }
            try {
                if (Files.exists(path)) {
                    Path pathDirs1 = path.resolve("testFolder1");
                    Path pathDirs2 = pathDirs1.resolve("testFolder2");
                    Files.createDirectories(pathDirs2);
                    Path testFile = pathDirs2.resolve("testFile.txt");
                    Files.write(testFile, "TestText".getBytes(StandardCharsets.UTF_8));
                    Files.delete(testFile);
                    Files.delete(pathDirs2);
                    Files.delete(pathDirs1);
                    return true;
                }
                return false;
            } catch (SecurityException | IOException ex) {
                return false;
            }
        };
    }

    public static Predicate<Path> folderWriteAccessValidator() {
        // Only asks the file system whether the path is writable, without a test write.
        return (path) -> (path != null && path.toFile().canWrite());
    }

    /**
     * Signals problems by throwing rather than by returning a result. An unknown region name, a
     * missing bucket, or a non-empty folder prefix that matches no object each raise an exception.
     */
    private static void testS3BucketConnection(UploadParameters profile ) {

        ObjectListing objectListing                                                       = null;
        S3Endpoint      s3Endpoint                                                        = profile.getS3Endpoint();

        // Fails on an unknown region name
        Region.fromValue(s3Endpoint.getRegion());

        AmazonS3URI uri = new AmazonS3URI("s3://" + profile.getS3Endpoint().getBucketName() + "/" + profile.getS3Endpoint().getBucketFolder());

        // Builds key-based credentials whatever access-control mode the profile records.
        AWSCredentials creds = new BasicAWSCredentials(s3Endpoint.getCredentials().getAccessKeyId(), s3Endpoint.getCredentials().getSecretAccessKey());

        AmazonS3    s3Cl    = AmazonS3Client.builder()
                                            .withCredentials(new AWSStaticCredentialsProvider(creds))
                                            .withRegion(s3Endpoint.getRegion()).build();

        boolean rez = s3Cl.doesBucketExist(uri.getBucket());
        if (rez) {
            if (!StringUtils.isNullOrEmpty(uri.getKey())) {
                // Lists with the folder as prefix; a single matching object is enough to pass the
                // check below.
                objectListing   = s3Cl.listObjects(new ListObjectsRequest()
                                                    .withBucketName(uri.getBucket())
                                                    .withPrefix(uri.getKey()));
            }
        }
        if (!rez) {
            throw new SdkClientException(String.format("Bucket [%s] does not exist", uri.getBucket()));
        } else {
            if (!StringUtils.isNullOrEmpty(uri.getKey())) {
                if ((objectListing != null) && (objectListing.getObjectSummaries() != null) && (objectListing.getObjectSummaries().size() > 0 )) {

                } else {
                    throw new SdkClientException(String.format("Object [%s] does not exist", uri.getKey()));
                }
            }
        }

    }

}
