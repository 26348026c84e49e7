/*
 * Stand-in for Redshift's COPY table [(columns)] FROM 's3://bucket/manifest' ... MANIFEST, as the agent
 * writes it: reads the manifest and each file it lists from S3 (endpoint: system property
 * redshift.stub.s3.endpoint or env REDSHIFT_STUB_S3_ENDPOINT, else AWS), with the statement's
 * ACCESS_KEY_ID / SECRET_ACCESS_KEY, undoes GZIP or BZIP2, splits the rows by DELIMITER, NULL AS,
 * REMOVEQUOTES, ESCAPE, IGNOREHEADER (and EMPTYASNULL, BLANKSASNULL, ACCEPTINVCHARS, MAXERROR) and
 * loads them with one PostgreSQL COPY FROM STDIN. A rejected row goes to stl_load_errors through a
 * connection of its own, so it stays after the failed load is rolled back.
 */
package com.amazon.redshift.jdbc42;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

final class CopyCommand {
    /** Opens a connection of its own to the same database. */
    interface Connector {
        Connection connect() throws SQLException;
    }

    private static final Pattern COPY_FROM_S3 = Pattern.compile("(?is)\\s*COPY\\b.*\\bFROM\\s+'s3://.*");
    private static final Pattern ERROR_PLACE = Pattern.compile("line (\\d+)(?:, column (.+?): \"(.*)\")?", Pattern.DOTALL);

    private final Connector connector;

    // the statement
    private String table;
    private String columns = "";
    private String from;
    private String accessKey;
    private String secretKey;
    private boolean manifest;
    private char delimiter = '|';
    private String nullAs = "\\N";
    private int ignoreHeader;
    private boolean removeQuotes;
    private boolean escape;
    private String compression;
    private String acceptInvChars;
    private boolean emptyAsNull;
    private boolean blanksAsNull;
    private int maxError;

    CopyCommand(Connector connector) {
        this.connector = connector;
    }

    static boolean isCopyFromS3(String sql) {
        return COPY_FROM_S3.matcher(sql).matches();
    }

    /** One row of a data file: where it starts and its values (null for NULL). */
    private static final class Row {
        String file;
        long line;
        long number;
        List<String> values = new ArrayList<>();
    }

    private interface RowConsumer {
        /** Returns false to stop reading. */
        boolean accept(Row row) throws Exception;
    }

    /** Runs the COPY on the PostgreSQL connection (through an instance of its own); returns the number of rows loaded. */
    long execute(Connection connection, String sql) throws SQLException {
        CopyCommand copy = new CopyCommand(connector);
        copy.parse(sql);
        return copy.load(connection);
    }

    private long load(Connection connection) throws SQLException {
        Timestamp start = new Timestamp(System.currentTimeMillis());
        int session = connection.unwrap(PGConnection.class).getBackendPID();
        AmazonS3 s3 = s3();
        List<String> files = files(s3);
        Set<Long> rejected = new HashSet<>();
        // Redshift skips bad rows within one load; here each rejected row ends the PostgreSQL
        // COPY, which is rolled back and run again from the first S3 object without it, so n
        // rejections read the files up to 2n+1 times.
        while (true) {
            Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
            CopyIn copyIn = connection.unwrap(PGConnection.class).getCopyAPI()
                    .copyIn("COPY " + table + " " + columns + " FROM STDIN");
            try {
                forEachRow(s3, files, rejected, row -> {
                    byte[] bytes = encode(row.values);
                    copyIn.writeToCopy(bytes, 0, bytes.length);
                    return true;
                });
                return copyIn.endCopy();
            } catch (PSQLException e) {
                if (copyIn.isActive()) {
                    copyIn.cancelCopy();
                }
                if (savepoint != null) {
                    connection.rollback(savepoint);
                }
                Matcher place = e.getServerErrorMessage() == null || e.getServerErrorMessage().getWhere() == null
                        ? null : ERROR_PLACE.matcher(e.getServerErrorMessage().getWhere());
                if (place == null || !place.find()) {
                    throw e;
                }
                Row row = findRow(s3, files, rejected, Long.parseLong(place.group(1)));
                if (row == null) {
                    throw e;
                }
                rejected.add(row.number);
                record(session, start, row, place.group(2), place.group(3), e.getServerErrorMessage());
                if (rejected.size() > maxError) {
                    throw new SQLException(String.format("Load into table '%s' failed.  Check 'stl_load_errors' system table for details.",
                            table), "XX000", e);
                }
            } catch (SQLException e) {
                if (copyIn.isActive()) {
                    copyIn.cancelCopy();
                }
                throw e;
            } catch (Exception e) {
                if (copyIn.isActive()) {
                    copyIn.cancelCopy();
                }
                throw new SQLException("COPY from " + from + " failed: " + e, "XX000", e);
            }
        }
    }

    /** The row PostgreSQL reports at this line of the stream. */
    private Row findRow(AmazonS3 s3, List<String> files, Set<Long> rejected, long line) throws SQLException {
        Row[] found = new Row[1];
        long[] count = new long[1];
        try {
            forEachRow(s3, files, rejected, row -> {
                if (++count[0] == line) {
                    found[0] = row;
                    return false;
                }
                return true;
            });
        } catch (Exception e) {
            throw new SQLException("COPY from " + from + " failed: " + e, "XX000", e);
        }
        return found[0];
    }

    private void record(int session, Timestamp start, Row row, String column, String value, ServerErrorMessage error)
            throws SQLException {
        try (Connection connection = connector.connect();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO stl_load_errors (session, starttime,"
                     + " filename, line_number, colname, raw_field_value, err_reason) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setInt(1, session);
            statement.setTimestamp(2, start);
            statement.setString(3, cut(row.file, 256));
            statement.setLong(4, row.line);
            statement.setString(5, cut(column, 127));
            statement.setString(6, cut(value, 1024));
            statement.setString(7, cut(error.getMessage(), 100));
            statement.executeUpdate();
        }
    }

    private static String cut(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    private AmazonS3 s3() throws SQLException {
        if (accessKey == null || secretKey == null) {
            throw new SQLFeatureNotSupportedException("The Redshift stand-in reads S3 with ACCESS_KEY_ID and SECRET_ACCESS_KEY only");
        }
        String endpoint = System.getProperty("redshift.stub.s3.endpoint", System.getenv("REDSHIFT_STUB_S3_ENDPOINT"));
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .withPathStyleAccessEnabled(true);
        if (endpoint == null || endpoint.isEmpty()) {
            // Every request is signed for us-east-1 with path-style addresses; Redshift takes the
            // bucket to be in the cluster's own region unless the statement names one with REGION,
            // which this stub refuses.
            builder.withRegion("us-east-1");
        } else {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"));
        }
        return builder.build();
    }

    /** The data files the manifest lists; a missing file that is not mandatory is left out. */
    private List<String> files(AmazonS3 s3) throws SQLException {
        List<String> files = new ArrayList<>();
        try {
            JsonNode entries = new ObjectMapper().readTree(s3.getObjectAsString(bucket(from), key(from))).path("entries");
            for (JsonNode entry : entries) {
                String url = entry.path("url").asText();
                if (entry.path("mandatory").asBoolean(false) || s3.doesObjectExist(bucket(url), key(url))) {
                    files.add(url);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new SQLException("Manifest " + from + " cannot be read: " + e, "XX000", e);
        }
        return files;
    }

    private static String bucket(String url) {
        String path = url.substring("s3://".length());
        return path.substring(0, path.indexOf('/'));
    }

    private static String key(String url) {
        String path = url.substring("s3://".length());
        return path.substring(path.indexOf('/') + 1);
    }

    /** Reads every row of the files in order, leaving out the rejected ones (by their number among all rows). */
    private void forEachRow(AmazonS3 s3, List<String> files, Set<Long> rejected, RowConsumer consumer) throws Exception {
        long number = 0;
        for (String file : files) {
            try (Reader reader = reader(s3.getObject(bucket(file), key(file)).getObjectContent())) {
                long[] line = {1};
                for (int header = 0; header < ignoreHeader; header++) {
                    int c;
                    while ((c = reader.read()) != -1 && c != '\n') { }
                    line[0]++;
                }
                Row row;
                while ((row = readRow(reader, line)) != null) {
                    row.file = file;
                    row.number = number++;
                    if (!rejected.contains(row.number) && !consumer.accept(row)) {
                        return;
                    }
                }
            } catch (AmazonS3Exception e) {
                throw new SQLException("S3 object " + file + " cannot be read: " + e.getMessage(), "XX000", e);
            }
        }
    }

    private Reader reader(InputStream in) throws IOException {
        if ("GZIP".equals(compression)) {
            in = new GZIPInputStream(in);
        } else if ("BZIP2".equals(compression)) {
            in = new BZip2CompressorInputStream(in, true);
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        if (acceptInvChars != null) {
            decoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .replaceWith(acceptInvChars);
        }
        return new BufferedReader(new InputStreamReader(in, decoder));
    }

    /** Reads one row; null at the end of the file. line[0] is the line the row starts on and is moved on. */
    private Row readRow(Reader reader, long[] line) throws IOException {
        Row row = new Row();
        row.line = line[0];
        StringBuilder value = new StringBuilder();
        StringBuilder raw = new StringBuilder();
        boolean inQuotes = false;
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        for (; ; c = reader.read()) {
            if (c == -1 || (!inQuotes && (c == delimiter || c == '\n'))) {
                row.values.add(value(value.toString(), raw.toString()));
                value.setLength(0);
                raw.setLength(0);
                if (c != delimiter) {
                    line[0]++;
                    return row;
                }
            } else if (escape && c == '\\') {
                int next = reader.read();
                raw.append((char) c);
                if (next != -1) {
                    value.append((char) next);
                    raw.append((char) next);
                    if (next == '\n') {
                        line[0]++;
                    }
                }
            } else if (removeQuotes && c == '"' && (inQuotes || raw.length() == 0)) {
                inQuotes = !inQuotes;
                raw.append((char) c);
            } else {
                value.append((char) c);
                raw.append((char) c);
                if (c == '\n') {
                    line[0]++;
                }
            }
        }
    }

    private String value(String value, String raw) {
        // These rules apply to every column here; Redshift applies EMPTYASNULL and BLANKSASNULL to
        // CHAR and VARCHAR only and always loads empty or blank fields of other types, such as
        // INT, as NULL, while here an empty field without these options reaches PostgreSQL as an
        // empty string.
        if (raw.equals(nullAs) || (emptyAsNull && value.isEmpty()) || (blanksAsNull && !value.isEmpty() && value.isBlank())) {
            return null;
        }
        return value;
    }

    /** A row in PostgreSQL's text COPY format. */
    private static byte[] encode(List<String> values) {
        StringBuilder text = new StringBuilder();
        for (int n = 0; n < values.size(); n++) {
            String value = values.get(n);
            if (n > 0) {
                text.append('\t');
            }
            if (value == null) {
                text.append("\\N");
                continue;
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '\\': text.append("\\\\"); break;
                    case '\n': text.append("\\n"); break;
                    case '\r': text.append("\\r"); break;
                    case '\t': text.append("\\t"); break;
                    default: text.append(c);
                }
            }
        }
        return text.append('\n').toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- the statement ----

    private void parse(String sql) throws SQLException {
        List<String[]> tokens = tokens(sql);
        int i = 1; // after COPY
        StringBuilder name = new StringBuilder();
        while (i < tokens.size() && !tokens.get(i)[1].equals("(") && !isWord(tokens.get(i), "FROM")) {
            name.append(tokens.get(i++)[1]);
        }
        table = name.toString();
        if (i < tokens.size() && tokens.get(i)[1].equals("(")) {
            StringBuilder list = new StringBuilder();
            do {
                list.append(tokens.get(i)[1]);
            } while (!tokens.get(i++)[1].equals(")"));
            columns = list.toString();
        }
        i++; // FROM
        from = tokens.get(i++)[1];
        while (i < tokens.size()) {
            String[] token = tokens.get(i++);
            String word = token[0].equals("w") ? token[1].toUpperCase(Locale.ROOT) : token[1];
            switch (word) {
                case "ACCESS_KEY_ID": accessKey = tokens.get(i++)[1]; break;
                case "SECRET_ACCESS_KEY": secretKey = tokens.get(i++)[1]; break;
                case "MANIFEST": manifest = true; break;
                case "DELIMITER": {
                    i += isWord(tokens.get(i), "AS") ? 1 : 0;
                    String d = tokens.get(i++)[1];
                    delimiter = d.equals("\\t") ? '\t' : d.charAt(0);
                    break;
                }
                case "NULL": i += isWord(tokens.get(i), "AS") ? 1 : 0; nullAs = tokens.get(i++)[1]; break;
                case "IGNOREHEADER": i += isWord(tokens.get(i), "AS") ? 1 : 0; ignoreHeader = Integer.parseInt(tokens.get(i++)[1]); break;
                case "MAXERROR": i += isWord(tokens.get(i), "AS") ? 1 : 0; maxError = Integer.parseInt(tokens.get(i++)[1]); break;
                case "REMOVEQUOTES": removeQuotes = true; break;
                case "ESCAPE": escape = true; break;
                case "GZIP":
                case "BZIP2": compression = word; break;
                case "ACCEPTINVCHARS":
                    acceptInvChars = "?";
                    if (i < tokens.size() && isWord(tokens.get(i), "AS")) {
                        acceptInvChars = tokens.get(i + 1)[1];
                        i += 2;
                    } else if (i < tokens.size() && tokens.get(i)[0].equals("s")) {
                        acceptInvChars = tokens.get(i++)[1];
                    }
                    break;
                case "EMPTYASNULL": emptyAsNull = true; break;
                case "BLANKSASNULL": blanksAsNull = true; break;
                case "COMPUPDATE":
                // Both are read as taking one value, which is skipped, and are then ignored;
                // Redshift also accepts them without a value and, when on, updates compression
                // encodings or table statistics after the load.
                case "STATUPDATE": i++; break; // compression encodings and statistics: nothing to do on PostgreSQL
                case ";": break;
                // Options Redshift accepts but this list lacks, such as IAM_ROLE, CREDENTIALS,
                // REGION, CSV, FORMAT AS or TIMEFORMAT, end here with an error instead of being
                // applied.
                default: throw new SQLFeatureNotSupportedException("The Redshift stand-in does not support COPY option " + token[1]);
            }
        }
        // Without MANIFEST, Redshift loads every object under the FROM key prefix; this stub
        // refuses such a COPY.
        if (!manifest) {
            throw new SQLFeatureNotSupportedException("The Redshift stand-in copies from a MANIFEST only");
        }
    }

    private static boolean isWord(String[] token, String word) {
        return token[0].equals("w") && token[1].equalsIgnoreCase(word);
    }

    /** Tokens {kind, text}: w word, s string literal (text unquoted), i quoted identifier (as written), p punctuation. */
    private static List<String[]> tokens(String sql) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i) + 2;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            } else if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                int j = i + 1;
                while (j < sql.length()) {
                    if (sql.charAt(j) == c) {
                        if (j + 1 < sql.length() && sql.charAt(j + 1) == c) {
                            j++;
                        } else {
                            break;
                        }
                    }
                    text.append(sql.charAt(j++));
                }
                tokens.add(c == '\'' ? new String[] {"s", text.toString()} : new String[] {"i", sql.substring(i, j + 1)});
                i = j + 1;
            } else if ("(),;.".indexOf(c) >= 0) {
                tokens.add(new String[] {"p", String.valueOf(c)});
                i++;
            } else {
                int j = i;
                while (j < sql.length() && !Character.isWhitespace(sql.charAt(j)) && "(),;.'\"".indexOf(sql.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new String[] {"w", sql.substring(i, j)});
                i = j;
            }
        }
        return tokens;
    }
}
