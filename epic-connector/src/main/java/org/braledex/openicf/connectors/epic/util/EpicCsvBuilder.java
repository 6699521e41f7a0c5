package org.braledex.openicf.connectors.epic.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.braledex.openicf.connectors.epic.EpicConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * This class Reads the CSV format to facilitate Other Function of the class.
 */

public class EpicCsvBuilder {


    private static Log log = Log.getLog(EpicCsvBuilder.class);
    private EpicConfiguration configuration;

    public EpicCsvBuilder(EpicConfiguration config)
    {
        this.configuration=config;
    }

    /**
     * Converts each row into a map with the help of the header
     * Create Object Map with object Id and object name
     *
     * @param filePath Location of the CSV File
     * @param filter Value of the id column to match, or null for all rows
     * @param options Paging options, may be null
     * @return List of Map with export data, With Object Id and Name
     */
    public List<Map<String, Object>> buildObjectMaps(String filePath, String filter, OperationOptions options) {


        // A first pass finds the delimiter and a fallback header line. An empty result means no
        // line contained any known delimiter.
        Map<String,Object> csvSettings = detectSettings(filePath);
        if(csvSettings.isEmpty()) {
            log.error("Invalid format in the resource CSV: {0}",filePath);
            throw new ConnectorException(configuration.getMessage("ex.csvFormat",filePath));
        }

        // The quote character is '"' and the delimiter is the first character of the detected one.
        // "\r\n" is the end-of-line preference the reader is given.
        CsvPreference csvPreference = new CsvPreference
                .Builder('\"',csvSettings.get("delimiter").toString().charAt(0), "\r\n").build();
        List<Map<String,Object>> objectList = new ArrayList<>();

        try (ICsvMapReader reader = new CsvMapReader(new FileReader(filePath),csvPreference)) {
            String[] headers = reader.getHeader(true);
            // A first line with fewer than two columns, such as a title line, is replaced by the
            // first delimited line. That line is later read as data and skipped as a repeated
            // header.
            if(headers.length < 2) {
                headers = (String[]) csvSettings.get("headers");
            }
            Map<String,String> objectMap = new HashMap<>();
            String idkey = null;
            int column = 0;
            // Blank headers get distinct keys. For example, a blank third column becomes
            // "Undefined2".
            for(String header: headers) {
                if(header == null || header.isEmpty()) {
                    headers[column] = "Undefined"+column;
                } else {
                    // Substring matches are used, and the last matching header wins for both
                    // objectId and objectName.
                    for (String idHeader: EpicConstants.EPIC_CSV_IDS_SET) {
                        if(header.contains(idHeader)) {
                            objectMap.put("objectId",header);
                            idkey = header;
                        }
                    }
                    for (String nameHeader: EpicConstants.EPIC_CSV_NAMES_SET) {
                        if(header.contains(nameHeader)) {
                            objectMap.put("objectName",header);
                        }
                    }
                }
                column++;
            }
            // The first list element is always this id/name header map, never a data row.
            objectList.add(new HashMap<>(objectMap));

            // Without an id column, only that header map is returned.
            if(idkey != null && !idkey.isEmpty()) {
                Integer rowCount=0;
                while( (objectMap = reader.read(headers)) != null) {
                    // skip repeated header rows
                    Boolean isHeader = false;
                    // A row counts as a repeated header when any column equals its own header
                    // name.
                    for(String header: headers) {
                        if(objectMap.get(header)!=null && objectMap.get(header).equals(header)) {
                            isHeader=true;
                        }
                    }
                    if(isHeader)
                    {
                        continue;
                    }

                    if(filter == null)
                    {
                        if(options==null) {
                            objectList.add(new HashMap<>(objectMap));
                        } else {
                            // Paging counts only data rows, and offset defaults to 0. With offset
                            // 10 and page size 5, rows 10 through 14 are kept. Without a page size,
                            // every row from the offset on is kept.
                            Integer pageSize = options.getPageSize();
                            Integer offset = Optional.ofNullable(options.getPagedResultsOffset()).orElse(0);

                            if (rowCount >= offset && (pageSize == null || rowCount < pageSize + offset)) {
                                objectList.add(new HashMap<>(objectMap));
                            }
                            rowCount++;
                        }
                    } else if(objectMap.get(idkey)!=null && objectMap.get(idkey).equals(filter)){
                        objectList.add(new HashMap<>(objectMap));
                        break;
                    }
                }
            }
        } catch (FileNotFoundException ex)
        {
            log.error("FileNotFoundException for Epic: {0}", ex.getMessage());
            throw new ConnectorException(configuration.getMessage("ex.fileNotFound", ex.getMessage()));
        } catch (IOException ex) {
            log.error("Failed to open the resource CSV: {0}", EpicUtility.getErrorTrace(ex));
            throw new ConnectorException(configuration.getMessage("ex.io", ex.getLocalizedMessage()));
        }
        return objectList;
    }


    /**
     * Used to identify what kind of delimeter and format used in the report including its header.
     * @param filePath Location of the CSV File
     * @return map with the detected delimiter and headers, empty if none was found
     */
    public Map<String,Object> detectSettings(String filePath) {
        String line;
        Map<String,Object>csvMap = new HashMap<>();

        try (BufferedReader br = Files.newBufferedReader(Paths.get(filePath))) {

            // The first line containing any delimiter decides. POSSIBLE_DELIMITERS order sets
            // priority when a line contains several.
            while((line=br.readLine())!=null) {
                for(String delimit: EpicConstants.POSSIBLE_DELIMITERS) {
                    if(line.contains(delimit)) {
                        csvMap.put("delimiter",delimit);
                        csvMap.put("headers",line.split(Pattern.quote(delimit)));
                        return csvMap;
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Failed to open the resource CSV: {0}", EpicUtility.getErrorTrace(ex));
            throw new ConnectorException(configuration.getMessage("ex.io", ex.getLocalizedMessage()));
        }

        return csvMap;
    }


}
