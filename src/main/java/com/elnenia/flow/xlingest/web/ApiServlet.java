/*
 * Serves a JSON HTTP API in which service() takes the path after the servlet mapping as the name
 * of a public handler method and calls it by reflection. Handlers read the general and ingest
 * configuration, statistics, history and the current run through Services, Run and Logger, and
 * write their replies straight to the response writer. The save handlers read the whole request
 * body, merge the parsed JSON into a Config and then call save(). The flat configFields and
 * dbFields tables drive how settings are shown, and listHistory keeps a static per-day cache.
 * Table actions all go through runTableOperation, which checks both configurations and loads the
 * table before it starts a TableTask.
 */
package com.elnenia.flow.xlingest.web;

import pelteno.Run;
import pelteno.Sources;
import pelteno.ColumnDef;
import pelteno.SourceTable;
import pelteno.Logger;
import pelteno.TransferStatus;
import pelteno.TableLoader;
import pelteno.SliceBuilder;
import pelteno.TableTask;
import pelteno.TaskGroup;
import pelteno.Task;
import pelteno.LicenseChecker;
import pelteno.JsonUtil;
import pelteno.OptionKeys;
import pelteno.Config;
import pelteno.Services;
import pelteno.ProductInfo;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiServlet extends HttpServlet {

    /**
     * Flat table of five-string records: name, type, description, mandatory flag and size.
     * getConfig and buildField step through it by 5, so every record must add exactly five strings
     * or all later records shift. Only "Y" counts as mandatory, so the "0" on the service id is
     * reported as false.
     */
    static String[] configFields=new String[]{
        /* Name */"home_dir",/* Type */"text",/* Desc. */"Location of CDC installation",/* Mandatory */"Y",/* Size */"40",
        /* Name */"web_port",/* Type */"number",/* Desc. */"Web Port",/* Mandatory */"N",/* Size */"6",
        /* Name */OptionKeys.SOURCE_THREADS,/* Type */"number",/* Desc. */"No. of source threads",/* Mandatory */"N",/* Size */"2",
        /* Name */OptionKeys.DEST_THREADS,/* Type */"number",/* Desc. */"No of destination threads",/* Mandatory */"N",/* Size */"2",
        /* Name */"prod_id",/* Type */"text",/* Desc. */"Product Id",/* Mandatory */"Y",/* Size */"40",
        /* Name */"key",/* Type */"text",/* Desc. */"Licence Key",/* Mandatory */"Y",/* Size */"40",
        /* Name */"expiry",/* Type */"text",/* Desc. */"Expiry",/* Mandatory */"Y",/* Size */"40",
        /* Name */OptionKeys.DELETE_ON_SYNC,/* Type */"boolean",/* Desc. */"Delete on Sync",/* Mandatory */"N",/* Size */"N",
        /* Name */OptionKeys.SKIP_DISK_CHECK,/* Type */"boolean",/* Desc. */"Skip disk space check",/* Mandatory */"N",/* Size */"N",
        /* Name */Config.SERVICE_ID,/* Type */"text",/* Desc. */"Service ID",/* Mandatory */"0",/* Size */"32",
    };
    /**
     * Four-string records with no size column. getDbConfig steps through them by 4.
     */
    static String[] dbFields=new String[]{
        /* Name */"host",/* Type */"text",/* Desc. */"Database Host",/* Mandatory */"Y",
        /* Name */"port",/* Type */"number",/* Desc. */"Database Port",/* Mandatory */"N",
        /* Name */"db",/* Type */"text",/* Desc. */"Database Name",/* Mandatory */"Y",
        /* Name */"uid",/* Type */"text",/* Desc. */"User Id.",/* Mandatory */"Y",
        /* Name */"pwd",/* Type */"password",/* Desc. */"Password",/* Mandatory */"Y",
    };
    /**
     * Name and value pairs; the thread counts become strings through concatenation with "".
     */
    public static String[] defaultSettings={
        /* Name */"home_dir",/* Value */"../ingest",
        /* Name */OptionKeys.SOURCE_THREADS,/* Value */""+OptionKeys.DEFAULT_SOURCE_THREADS,
        /* Name */OptionKeys.DEST_THREADS,/* Value */""+OptionKeys.DEFAULT_DEST_THREADS,
    };

    String fileHandle;

    /**
     * Calls the public method named by the path: /api/listTables -> listTables(req, resp)
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The content type is set before dispatch, so handlers that only write a body still reply
        // as UTF-8 JSON.
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        try {
            // A path of "/listTables" becomes "listTables". getMethod finds only public methods
            // that take exactly (HttpServletRequest, HttpServletResponse), so private helpers and
            // static utilities cannot be reached. A null path info becomes "null", whose substring
            // "ull" matches nothing and gives a 404, and a path of "/" looks up "" with the same
            // result.
            getClass().getMethod(String.valueOf(req.getPathInfo()).substring(1), HttpServletRequest.class, HttpServletResponse.class).invoke(this, req, resp);
        } catch (NoSuchMethodException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (Exception e) {
            // Method.invoke wraps a handler's exception in InvocationTargetException, so
            // getCause() returns the handler's own exception. For other failures the cause may be
            // null, and the text is then "null".
            Logger.log(0,"Error(API010): Error "+e.getCause());
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ""+e.getCause());
        }
    }

    /**
     * Maps a "yyyy-MM-dd" day to the history map loaded for that day. It is static, so all
     * requests share it, and this class only adds or replaces entries.
     */
    static HashMap previousDataCache = new HashMap();
    /**
     * Time in milliseconds when today's entry was last reloaded. The starting value of 0 makes the
     * first request for today reload it.
     */
    static long lastCacheClear = 0;

    /**
     * Formats only Integer values, with grouping every three digits: in a locale that groups with
     * commas, 1234567 becomes "1,234,567". Any other type, including Long and null, gives "0".
     */
    public static String formatCount(Object i) {
        DecimalFormat f = new DecimalFormat("##,###,###,##0");
        if(i instanceof Integer)
            return f.format((int)i);
        return "0";
    }

    @SneakyThrows
    public void listTables(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        Map tables = Services.getConfig().getSection(Config.TABLES);
        if(tables == null) {
            out.println("[]");
            return;
        }

        List results = new ArrayList();

        for(String t : (Set<String>)tables.keySet()) {
            Map table = (Map)tables.get(t);
            String tableSelected = (String)table.get("select");
            // A table with no select value counts as selected, the same default that getTable
            // applies.
            if(tableSelected == null || tableSelected.equals("Y"))
                results.add(t);
        }

        // Natural string order makes the output independent of the map's iteration order.
        Collections.sort(results);

        out.println(new ObjectMapper().writeValueAsString(results));
    }

    @SneakyThrows
    public void listTabCounts(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        out.println(new ObjectMapper().writeValueAsString(Services.getStats().getTableCounts()));
    }

    @SneakyThrows
    public synchronized void listHistory(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        String limit = req.getParameter("limit");
        if(limit == null)
            limit="30,0";

        // The limit is "start,finish" in days ago, and the default "30,0" covers thirty days ago
        // through today. A value without a comma, or with a part that is not a number, throws here
        // and reaches service() as a 500.
        String[] limitSplit=limit.split(",");
        int start=Integer.parseInt(limitSplit[0]);
        int finish=Integer.parseInt(limitSplit[1]);

        out.print("[");
        boolean first = true;

        // Counts down from start to finish, so days come out oldest first. When start is less than
        // finish the loop does nothing and the reply is "[]".
        for(int num=start;num>=finish;--num) {
            String day=dateDaysAgo(num);
            HashMap curData = (HashMap)previousDataCache.get(day);
            // Today's data is reloaded at most every five minutes
            if(num==0 && System.currentTimeMillis() - lastCacheClear > 300000L) {
                // Only today's entry is dropped, once more than 300000 ms (five minutes) have
                // passed. Past days are loaded once and then served from the cache.
                curData=null;
                lastCacheClear=System.currentTimeMillis();
            }
            // A failed load is logged and nothing is cached, so that day is tried again on the
            // next request and is left out of this reply.
            if(curData==null) {
                try {
                    curData = Services.getHistory().loadDay(day);
                    previousDataCache.put(day, curData);
                } catch(Exception e) {
                    e.printStackTrace();
                    Logger.log(0,"Error(THP040): Error loading previous data - "+e);
                }
            }

            // Days with no data are skipped, so the ids in the output can have gaps.
            if(curData==null)
                continue;

            if(!first) out.print(","); else first=false;
            // id and dateTime are written into the cached map itself. id is the days-ago count for
            // this request, and the next request for that date overwrites it.
            curData.put("id", num);
            curData.put("dateTime", day);
            out.print(JsonUtil.toJson(curData));
        }

        out.print("]");
    }

    /**
     * Works in the JVM's default time zone. Day 0 is today, and a negative count gives a future
     * date. A new formatter is built on each call rather than shared.
     */
    public static String dateDaysAgo(int numDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -numDays);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return f.format(c.getTime());
    }

    @SneakyThrows
    public void getCounts(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        // The four statistics are joined into an object by concatenation, and each value is
        // written as it prints, without quotes.
        out.println("{\"tabCount\":"+Services.getStats().getTableCount()
            +",\"recordCount\":"+Services.getStats().getRecordCount()
            +",\"sliceCount\":"+Services.getStats().getSliceCount()
            +",\"partitionCount\":"+Services.getStats().getPartitionCount()+"}");
    }

    @SneakyThrows
    public void listRuns(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        out.println(JsonUtil.toJson(Run.getInstance().getRunHistory()));
    }

    @SneakyThrows
    public void getTabInfo(HttpServletRequest req, HttpServletResponse resp) {
        String tab = req.getParameter("tab");
        PrintWriter out = resp.getWriter();
        // The tab parameter is passed through as given, even when it is missing.
        out.println(new ObjectMapper().writeValueAsString(Services.getStats().getSlices(tab)));
    }

    @SneakyThrows
    public void getConfig(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        // Options come from the general entry of the options section. One field is built per
        // configFields record, in the table's order, and when the entry is missing every field
        // gets an empty or false value.
        Map optionValues = Services.getConfig().getEntry(Config.OPTIONS,Config.GENERAL);
        String n;
        List options=new ArrayList();
        for(int i=0;i<configFields.length;i+=5) {
            n=configFields[i];
            if(optionValues==null) {
                options.add(buildField(n,null));
            } else {
                options.add(buildField(n,(String)optionValues.get(n)));
            }
        }
        out.println(new ObjectMapper().writeValueAsString(options));
    }

    /**
     * Looks up the name in configFields; a name that is not in the table gives a map holding only
     * "name". A matching record adds its type, description, mandatory flag, size and a value
     * shaped to fit the type.
     */
    private HashMap buildField(String name, String value) {
        HashMap h=new HashMap();
        h.put("name",name);
        for(int i=0;i<configFields.length;i+=5) {
            if(name.equals(configFields[i])) {
                h.put("type",configFields[i+1]);
                h.put("description",configFields[i+2]);
                h.put("mandatory",configFields[i+3].equals("Y"));
                h.put("size",configFields[i+4]);
                //Mask Key and Expiry in test
                if(Run.testMode&&(name.equals("key")||name.equals("expiry")))
                    h.put("value", "");
                else if(configFields[i+1].equals("boolean")) {
                    // A boolean is true only for "Y". "N", null and any other text give false.
                    h.put("value", value!=null&&value.equals("Y"));
                } else
                    h.put("value", value==null ? "" : value);
            }
        }
        return h;
    }

    @SneakyThrows
    public void saveConfig(HttpServletRequest req, HttpServletResponse resp) {
        // Expects a JSON array of {name, value} objects, the shape that getConfig produces.
        PrintWriter out = resp.getWriter();
        StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = req.getReader();
            // readLine drops the line breaks, so the lines of the body are joined with nothing
            // between them before parsing.
            while ((line = reader.readLine()) != null)
                jb.append(line);

            List config = JsonUtil.parseList(jb.toString());

            // A null parse result means the body was not a JSON list, and nothing is changed.
            if(config==null) {
                out.println("{\"success\":false,\"message\":\"Invalid request body\"}");
                return;
            }

            Config configDB = Services.getConfig();
            boolean newKey=false;
            String n;
            String v;

            for(Object opt : config) {
                HashMap optionMap = JsonUtil.asMap(opt);
                // An entry with no name throws on the equals call below, and the catch then sends
                // the error reply without calling save().
                n=(String)optionMap.get("name");

                // newKey is set whenever a key entry is present, even when its value is unchanged
                // or is skipped below.
                if(n.equals("key"))
                    newKey=true;

                Object ob=optionMap.get("value");
                // Booleans are stored as "Y" or "N", the reverse of the mapping in buildField.
                if(ob instanceof Boolean)
                    v=((Boolean)ob).booleanValue() ? "Y" : "N";
                else {
                    // A value that is neither a boolean nor a string fails this cast and leads to
                    // the error reply.
                    v=(String)optionMap.get("value");
                    //Skip saving a blank test key
                    if(Run.testMode&&(n.equals("key")&&v.isEmpty()))
                        continue;
                }

                configDB.setValue(Config.OPTIONS, Config.GENERAL, n, v);
            }

            // The licence check runs after all values are set in memory but before they are saved.
            // An exception from it skips save() and produces the error reply.
            if(newKey)
                LicenseChecker.check(Logger.getLicense());

            configDB.save();

            out.println("{\"success\":true}");
        } catch (Exception e) {
            Logger.log(0,"Error(CCT272): Error "+e);
            out.println("{\"success\":false,\"message\":\"Error(CCT272): Error "+e+"\"}");
        }
    }

    /*******************************************************************************
     * Database Config
     ******************************************************************************/

    @SneakyThrows
    public void getDbConfig(HttpServletRequest req, HttpServletResponse resp) {
        // Reads the target connection entry and builds one field per four-string dbFields record.
        PrintWriter out = resp.getWriter();

        Map optionValues = Services.getConfig().getEntry(Config.CONNECTIONS,Config.TARGET);
        String n;
        List options=new ArrayList();
        for(int i=0;i<dbFields.length;i+=4) {
            HashMap h = new HashMap();
            n=dbFields[i];
            h.put("name",n);
            h.put("type",dbFields[i+1]);
            h.put("description",dbFields[i+2]);
            h.put("mandatory",dbFields[i+3].equals("Y"));

            // The stored password is never returned. The "********" placeholder is what
            // saveDbConfig recognises by its "****" prefix.
            if(n.equals("pwd")||n.equals("pwd2")) {
                h.put("value", "********");
            } else if(dbFields[i+1].equals("boolean")) {
                h.put("value", optionValues!=null && ((String)optionValues.get(n)).equals("Y"));
            } else
                h.put("value", optionValues==null ? null : optionValues.get(n));

            options.add(h);
        }

        out.println(new ObjectMapper().writeValueAsString(options));
    }

    @SneakyThrows
    public void saveDbConfig(HttpServletRequest req, HttpServletResponse resp) {
        // Puts values directly into the map returned by getEntry and then saves the whole config.
        // If there is no target entry, dbMap is null and the first put lands in the catch.
        PrintWriter out = resp.getWriter();
        StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null)
                jb.append(line);
            // An invalid body makes parseList return null, so the for loop below throws and the
            // catch sends the error reply.
            List config = JsonUtil.parseList(jb.toString());
            Config dbConfig = Services.getConfig();
            Map dbMap=dbConfig.getEntry(Config.CONNECTIONS,Config.TARGET);

            for(Object opt : config) {
                HashMap optionMap = JsonUtil.asMap(opt);
                String n=(String)optionMap.get("name");
                String v=(String)optionMap.get("value");
                // Masked passwords are left unchanged
                if((n.equals("pwd")||n.equals("pwd2"))
                    &&v.startsWith("****"))
                    continue;
                // Any name is accepted here, including names that are not in dbFields. A password
                // whose value starts with "****" is never stored, which is how an unchanged
                // "********" survives the round trip.
                dbMap.put(n,v);
            }

            dbConfig.save();

            out.println("{\"success\":true}");
        } catch(Exception e) {
            Logger.log(0,"Error(CCT331): Error "+e);
            out.println("{\"success\":false,\"message\":\"Error(CCT331): Error "+e+"\"}");
        }
    }

    /*******************************************************************************
     * Table Config
     ******************************************************************************/
    @SneakyThrows
    public void getTable(HttpServletRequest req, HttpServletResponse resp) {
        // Joins three sources: partition details from the ingest config, selection and slicing
        // settings from the general config, and counts from statistics. A table that is missing
        // from the ingest config gives "{}".
        String table = req.getParameter("tab");
        PrintWriter out = resp.getWriter();
        Map tab = new HashMap();

        Map tabMap = Services.getIngestConfig().getEntry(Config.TABLES,table);
        if(tabMap==null) {
            out.println("{}");
            return;
        }

        tab.put("id", table);

        String partFolder=(String)tabMap.get("partition_folder");
        // A table counts as partitioned only when partition_folder is non-null and non-empty.
        boolean isPartition=(partFolder!=null&&partFolder.length()>0);
        tab.put("isPartition",isPartition);
        tab.put("partitionFolder",partFolder);

        Map tableMap = Services.getConfig().getEntry(Config.TABLES,table);
        if(tableMap != null) {
            String tableSelected = (String)tableMap.get("select");
            // With no select value the table counts as selected, as in listTables.
            if(tableSelected == null)
                tableSelected = "Y";
            tab.put("select", tableSelected.equals("Y"));
            tab.put("where", tableMap.get("where"));
            // Slicing settings apply only to tables that are not partitioned, so they are left out
            // for partitioned ones.
            if(!isPartition) {
                tab.put("sliceCol", tableMap.get("sliceCol"));
                String list=(String)tableMap.get("slices");
                // Slices are stored as one string, and saveTable joins them with spaces.
                if(list!=null) tab.put("sliceList", Arrays.asList(Sources.splitList(list)));
                tab.put("prefixSize", tableMap.get("prefixSize"));
                tab.put("sliceCount", tableMap.get("sliceCount"));
            }

            // recCount is left out when statistics have no count for the table.
            Long recCount = Services.getStats().getTableRecordCount(table);
            if(recCount != null)
                tab.put("recCount", recCount);

            Map sourceStats = Services.getStats().getSourceStats(table);
            if(sourceStats != null) {
                copyIfPresent(sourceStats, tab, "sliceType");
                copyIfPresent(sourceStats, tab, "srcMin");
                copyIfPresent(sourceStats, tab, "srcMax");
                copyIfPresent(sourceStats, tab, "srcRowSize");
                copyIfPresent(sourceStats, tab, "src1KTime");
            }
        } else {
            // A table known to ingest but absent from the general config is reported as not
            // selected, with no settings.
            tab.put("select", false);
        }

        out.println(new ObjectMapper().writeValueAsString(tab));
    }

    /**
     * Copies a value only when it is non-null, so absent statistics are left out of the reply
     * instead of appearing as JSON null.
     */
    private void copyIfPresent(Map from, Map to, String key) {
        Object obj = from.get(key);
        if(obj != null)
            to.put(key, obj);
    }

    @SneakyThrows
    public void saveTable(HttpServletRequest req, HttpServletResponse resp) {
        // Takes a JSON object shaped like getTable's output and saves only part of it to the
        // table's general config entry.
        PrintWriter out = resp.getWriter();
        StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null)
                jb.append(line);
            HashMap tableData = JsonUtil.parseMap(jb.toString());

            if(tableData==null) {
                out.println("{\"success\":false,\"message\":\"Invalid request body\"}");
                return;
            }

            HashMap tableMap=new HashMap();
            String name;
            Object obj;
            for(Object key : tableData.keySet()) {
                name=(String)key;
                obj=tableData.get(key);
                // Every string value is kept under its own name, including id. Of the non-string
                // values, only sliceList, select, where and sliceCol are kept, so fields such as
                // isPartition and recCount are dropped.
                if(obj instanceof String) {
                    tableMap.put(name,obj);
                } else if(name.equals("sliceList")) {
                    // sliceList is a list of objects with a name, so [{"name":"A"},{"name":"B"}]
                    // is stored as "A B".
                    tableMap.put("slices",joinNames(obj," ")); 
                } else if(name.equals("select")) {
                    // select must be a boolean here, and any other non-string type fails the cast
                    // and produces the error reply.
                    tableMap.put("select",((Boolean)obj).booleanValue() ? "Y" : "N");
                } else if(name.equals("where")) {
                    tableMap.put("where",obj);
                } else if(name.equals("sliceCol")) {
                    tableMap.put("sliceCol",obj);
                }
            }

            // The table name comes from the id string in the body.
            String table=(String)tableMap.get("id");

            Config tableConfig = Services.getConfig();
            String val;
            boolean updateSlices=false;
            for(Object key : tableMap.keySet()) {
                val=(String)tableMap.get(key);
                if(key.equals("slices"))
                    updateSlices= !val.equals(tableConfig.getValue(Config.TABLES,table,(String)key,""));
                tableConfig.setValue(Config.TABLES, table, (String)key, val);
            }
            // The config is saved before the slices are reset, so the reset reads the new list.
            tableConfig.save();

            if(updateSlices) {
                //Remove current slices if new list is empty
                String[] list = Sources.splitList(tableConfig.getValue(Config.TABLES,table,"slices",""));
                // An empty list passes null, and a non-empty one passes the names in order.
                if(list.length==0)
                    Services.getStats().resetSlices(table, false, null, null);
                else
                    Services.getStats().resetSlices(table, false, Arrays.asList(list), null);
            }

            out.println("{\"success\":true}");
        } catch(Exception e) {
            Logger.log(0,"Error(CCT354): Error "+e);
            out.println("{\"success\":false,\"message\":\"Error(CCT354): Error "+e+"\"}");
        }
    }


    /*******************************************************************************
     * Task list access
     ******************************************************************************/
    @SneakyThrows
    public void listTasks(HttpServletRequest req, HttpServletResponse resp) {
        // st is a set of status characters: "RF" keeps only tasks whose status is R or F, and a
        // missing st keeps every task.
        String statusMask = req.getParameter("st");
        String limit = req.getParameter("limit");

        PrintWriter out = resp.getWriter();

        int limitStart = -1;
        int limitFinish = -1;

        if(limit != null) {
            int cPos = limit.indexOf(",");
            if(cPos != -1) {
                try {
                    // If the start parses but the finish does not, start keeps its value and
                    // finish stays -1, meaning there is no upper bound.
                    limitStart = Integer.parseInt(limit.substring(0, cPos));
                    limitFinish = Integer.parseInt(limit.substring(cPos + 1));
                } catch(Exception e) { }
            }
        }

        int count = 0;
        boolean first = true;

        out.print("{");
        // Echoes the parsed start index, or -1 when no valid limit was given.
        out.print("\"startIndex\":"+limitStart+",");
        out.print("\"statusMask\":"+JsonUtil.toJson(statusMask)+",");

        out.println("\"taskList\":[");

        List tasks = Run.getInstance().getTasks();

        char cStatus;

        for(Task task : (List<Task>)tasks) {
            cStatus = task.getStatus();

            if(statusMask != null && statusMask.indexOf(cStatus) == -1)
                continue;

            // Bounds are inclusive zero-based positions among the tasks that pass the filter:
            // "10,19" writes at most ten tasks. count still advances for every filtered task, so
            // totalCount is the full number of matches.
            if((limitStart == -1 || count>=limitStart) && (limitFinish == -1 || count<=limitFinish)) {
                if(!first) out.print(","); else first=false;
                out.print(task.toJson());
            }

            count++;
        }

        out.print("],\"totalCount\":"+count);

        out.println("}");
    }

    @SneakyThrows
    public void listTasksByTab(HttpServletRequest req, HttpServletResponse resp) {
        // Searches getAllTasks rather than getTasks. A missing tab matches nothing, because
        // equals(null) is false, and tasks with no table name are skipped.
        String tab = req.getParameter("tab");
        PrintWriter out = resp.getWriter();
        boolean first = true;

        out.println("[");

        List tasks = Run.getInstance().getAllTasks();

        for(Task task : (List<Task>)tasks) {
            if(task != null && task.getTableName() != null && task.getTableName().equals(tab)) {
                if(!first) out.println(","); else first=false;
                out.print(task.toJson());
            }
        }

        out.println();
        out.println("]");
    }

    /*******************************************************************************
     * Slice methods
     ******************************************************************************/
    @SneakyThrows
    public void getSlices(HttpServletRequest req, HttpServletResponse resp) {
        String table = req.getParameter("tab");
        String sliceCol = req.getParameter("col");

        // The table definition must be loaded before SliceBuilder reads its column.
        TableLoader.load(table);

        PrintWriter out = resp.getWriter();

        SliceBuilder st = SliceBuilder.forColumn(table,sliceCol);

        out.println(st.toJson());
    }

    @SneakyThrows
    public void createSlices(HttpServletRequest req, HttpServletResponse resp) {
        // Both prf and num must be integers. num is parsed only when prf succeeded, so the error
        // text always refers to the first parameter that failed, and a missing parameter also
        // raises NumberFormatException.
        String table = req.getParameter("tab");
        String sliceCol = req.getParameter("col");

        int prefixSize = 0;
        int sliceCount = 0;
        String error=null;
        String param = req.getParameter("prf");
        try {
            prefixSize=Integer.parseInt(param);
        } catch (NumberFormatException e) {
            error = e.getMessage();
        }
        if(error == null) {
            param = req.getParameter("num");
            try {
                sliceCount=Integer.parseInt(param);
            } catch (NumberFormatException e) {
                error = e.getMessage();
            }
        }

        PrintWriter out = resp.getWriter();

        Config cfgIngest = Services.getIngestConfig();
        String folder=cfgIngest.getValue(Config.TABLES,table,"partition_folder","");

        // Partitioned tables take their slices from the partition folder, ignore prf and num even
        // when they failed to parse, and save nothing.
        if(folder!=null&&folder.length()>0) {
            //Table contains partitions
            SliceBuilder st = SliceBuilder.forPartitions(table,folder);
            out.println(st.toJson());
        } else if(error == null) {
            Config c=Services.getConfig();
            // prefixSize and sliceCount are saved before the slices are built, so they stay stored
            // even if building the slices fails.
            c.setValue(Config.TABLES, table, "prefixSize", ""+prefixSize);
            c.setValue(Config.TABLES, table, "sliceCount", ""+sliceCount);
            c.save();
            SliceBuilder st = SliceBuilder.create(table,sliceCol,prefixSize,sliceCount);
            out.println(st.toJson());
        } else {
            // Double quotes in the message are turned into apostrophes so that the hand-built JSON
            // string stays valid.
            out.println("{\"error\":\""+error.replaceAll("\"","'")+"\"}");
        }
    }


    @SneakyThrows
    public void getSliceQuery(HttpServletRequest req, HttpServletResponse resp) {
        // sl is a zero-based index into the table's slice list in statistics. If it fails to
        // parse, sl stays 0 for the lookups below and the parse error is reported only at the end.
        String table = req.getParameter("tab");
        String slice = req.getParameter("sl");
        String errorStr=null;
        int sl=0;
        try {
            sl=Integer.parseInt(slice);
        } catch (NumberFormatException e) {
           errorStr = e.getMessage();
        }

        PrintWriter out = resp.getWriter();
        Map tabConfig=Services.getConfig().getEntry(Config.TABLES,table);
        if(tabConfig==null) {
            out.println("{\"error\":"+JsonUtil.toJson("Table "+table+" not found in config")+"}");
            return;
        }
        Map tabIngest=Services.getIngestConfig().getEntry(Config.TABLES,table);
        if(tabIngest==null) {
            out.println("{\"error\":"+JsonUtil.toJson("Table "+table+" not found in Ingest")+"}");
            return;
        }

        String pkey=(String)tabIngest.get("pkey");
        String folder=(String)tabIngest.get("partition_folder");
        String sliceCol=(String)tabConfig.get("sliceCol");
        String where=(String)tabConfig.get("where");
        String slices=(String)tabConfig.get("slices");

        List slList=Services.getStats().getSlices(table);

        // With 3 slices the valid indexes are 0 to 2, so for sl=3 the check 2<3 selects the error.
        if(slList.size()-1<sl) {
            out.println("{\"error\":"+JsonUtil.toJson("Table "+table+" with "+slList.size()+" slices does not have slice "+sl)+"}");
            return;
        }

        // The slice name recorded in statistics is passed to buildQuery along with its index.
        String sliceName=(String)((HashMap)slList.get(sl)).get("sliceName");

        if(errorStr==null) {
            out.println(
                SliceBuilder.buildQuery(
                    table,
                    pkey,
                    where,
                    sliceCol,
                    slices,
                    folder,
                    sliceName,
                    sl
                )
            );
        } else {
            out.println("{\"error\":\""+errorStr.replaceAll("\"","'")+"\"}");
        }
    }

    @SneakyThrows
    public void getSliceQueryDirect(HttpServletRequest req, HttpServletResponse resp) {
        // Unlike getSliceQuery, this loads the table definition, takes no slice name from
        // statistics and does not check sl against the slice count.
        String table = req.getParameter("tab");
        String slice = req.getParameter("sl");
        String errorStr=null;
        int sl=0;
        try {
            sl=Integer.parseInt(slice);
        } catch (NumberFormatException e) {
           errorStr = e.getMessage();
        }

        PrintWriter out = resp.getWriter();
        Map tabConfig=Services.getConfig().getEntry(Config.TABLES,table);
        if(tabConfig==null) {
            out.println("{\"error\":"+JsonUtil.toJson("Table "+table+" not found in config")+"}");
            return;
        }

        Config cfgIngest=Services.getIngestConfig();
        Map tabIngest=cfgIngest.getEntry(Config.TABLES,table);
        if(tabIngest==null) {
            out.println("{\"error\":"+JsonUtil.toJson("Table "+table+" not found in Ingest")+"}");
            return;
        }

        TableLoader.load(table);
        String folder=cfgIngest.getValue(Config.TABLES,table,"partition_folder","");
        // An empty partition folder is passed as null.
        if(folder.equals("")) folder=null;
        String pkey=(String)tabIngest.get("pkey");
        String sliceCol=(String)tabConfig.get("sliceCol");
        String where=(String)tabConfig.get("where");
        String slices=(String)tabConfig.get("slices");

        if(errorStr==null) {
            out.println(
                SliceBuilder.buildDirectQuery(
                    table,
                    pkey,
                    where,
                    sliceCol,
                    slices,
                    folder,
                    sl
                )
            );
        } else {
            out.println("{\"error\":\""+errorStr.replaceAll("\"","'")+"\"}");
        }
    }

    /*******************************************************************************
    // Action methods
    ******************************************************************************/

    @SneakyThrows
    public void cancelTask(HttpServletRequest req, HttpServletResponse resp) {
        String tId = req.getParameter("id");
        PrintWriter out = resp.getWriter();
        // A null result means the cancel succeeded, and any other result is the failure message.
        String error = Run.getInstance().cancelTask(tId);
        if(error == null) {
            out.println("{\"status\":\"SUCCESS\",\"message\":\"OK\"}");
        } else {
            out.println("{\"status\":\"FAILURE\",\"message\":"+JsonUtil.toJson(error)+"}");
        }
    }

    @SneakyThrows
    public void syncTable(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        String table = req.getParameter("tab");
        // The four sync and compare handlers differ only in the TaskGroup they pass. Each reads
        // tab, which must name a table present in both configurations.
        out.println(runTableOperation(TaskGroup.TG_SYNC,table));
    }

    @SneakyThrows
    public void syncAllTables(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        String table = req.getParameter("tab");
        out.println(runTableOperation(TaskGroup.TG_SYNC_ALL,table));
    }

    @SneakyThrows
    public void compareTable(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        String table = req.getParameter("tab");
        out.println(runTableOperation(TaskGroup.TG_COMPARE,table));
    }

    @SneakyThrows
    public void compareAllTables(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();
        String table = req.getParameter("tab");
        out.println(runTableOperation(TaskGroup.TG_COMPARE_ALL,table));
    }

    @SneakyThrows
    public void refreshTableStatus(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        String table = req.getParameter("tab");

        TableTask task = Run.getInstance().getTableTask(table);

        if(task==null) {
            out.println("{}");
        } else {
            // Refreshes the task before reading its status, while getTableStatus returns the last
            // status without a refresh. No task for the table gives "{}".
            task.refresh();

            out.println(task.getStatusJson());
        }
    }

    @SneakyThrows
    public void getTableStatus(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        String table = req.getParameter("tab");

        TableTask task = Run.getInstance().getTableTask(table);

        if(task==null) {
            out.println("{}");
        } else {
            out.println(task.getStatusJson());
        }
    }

    /**
     * Returns a JSON error string if the table is missing from either configuration. Otherwise it
     * loads the table definition before starting the task and returns the new task's status JSON.
     */
    private String runTableOperation(TaskGroup action, String table) {
        Map tabConfig=Services.getConfig().getEntry(Config.TABLES,table);
        if(tabConfig==null) {
            return "{\"error\":"+JsonUtil.toJson("Table "+table+" not found in config")+"}";
        }

        Map tabIngest=Services.getIngestConfig().getEntry(Config.TABLES,table);
        if(tabIngest==null) {
            return "{\"error\":"+JsonUtil.toJson("Table "+table+" not found in Ingest")+"}";
        }

        TableLoader.load(table);

        return TableTask.start(action,table).getStatusJson();
    }

    /*******************************************************************************
     * Utilities
     ******************************************************************************/
    private String joinNames(Object elem,String delim) {
        // Takes a List of maps and joins their name values. A missing name is appended as "null",
        // and a delimiter goes in only after non-empty text, so names "" and "B" give "B".
        StringBuffer result=new StringBuffer();

        for(HashMap m : (List<HashMap>)elem) {
            if(result.length()>0) result.append(delim);
            result.append(m.get("name"));
        }

        return result.toString();
    }

    /*********************************************************************************************************
    //  Skip status
    *********************************************************************************************************/

    @SneakyThrows
    public void listSkipStatus(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        Config cfg = Services.getIngestConfig();
        // The ingest config is reloaded before it is read, so the reply reflects changes made
        // outside this process.
        cfg.reload();

        Map tables = cfg.getSection(Config.TABLES);

        boolean first = true;

        out.print("[");

        if(tables != null) {
            for(String tableName : (Set<String>)tables.keySet()) {
                Map table = new HashMap((Map)tables.get(tableName));
                Object sel = table.get("select");
                // Only tables whose select is exactly "Y" are listed, and a missing skip value is
                // reported as "N".
                if(!sel.equals("Y"))
                    continue;

                String val = (String)table.get("skip");
                if(val == null)
                    val = "N";

                // Each entry goes on its own tab-indented line, and its name comes from the
                // entry's id field rather than from the map key.
                out.print(((first)?"":",") + "\n\t{\"name\":\"" + table.get("id") + "\",\"skip\":\"" + val + "\"}");
                first = false;
            }
        }

        out.println("\n]");
    }

    /*********************************************************************************************************
    //  Table columns
    *********************************************************************************************************/

    @SneakyThrows
    public void listTableParts(HttpServletRequest req, HttpServletResponse resp) {
        PrintWriter out = resp.getWriter();

        String table = req.getParameter("tab");

        // Loads the table from the source catalog and writes its column names, in the order they
        // are stored, as a JSON array of strings.
        SourceTable st = Run.loadTable(Sources.get(Config.SOURCE).getCatalog(), table);

        boolean first = true;

        out.print("[");

        for(ColumnDef col : (List<ColumnDef>)st.columns) {
            out.print(((first)?"":",") + "\n\t\"" + col.name + "\"");
            first = false;
        }

        out.println("\n]");
    }

    /**
     * Reports system status, the selected tables or an empty event result, chosen by the func parameter
     */
    @SneakyThrows
    public void getSystemStatus(HttpServletRequest req, HttpServletResponse resp) {
        // A missing func, or any value other than status, list or event, leaves the body empty.
        String method = req.getParameter("func");
        PrintWriter out = resp.getWriter();
        if(method != null && method.equals("status")) {

            // generated is in UTC and localTime is in the JVM's default zone. Both use the same
            // pattern, with no zone offset shown.
            SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat localDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            // Free space is measured on the partition of the working directory and truncated to
            // whole units, so 5.9 GB reports 5. freeMemory counts only free space inside the heap
            // already allocated.
            int diskFreeGB = (int)((new File(".")).getFreeSpace() / (1024.0 * 1024.0 * 1024.0));
            int memFreeMB = (int)(Runtime.getRuntime().freeMemory() / (1024.0 * 1024.0));
            // An empty instance name is sent as JSON null, and any other name gets the suffix
            // "_XL".
            String instanceName = Logger.getActiveConfig().getValue(Config.CONNECTIONS, Config.SOURCE, Config.INSTANCE_NAME, "");

            out.println("{\"status\":\"on\""
                +",\"generated\":\"" + isoDate.format(new Date()) + "\""
                +",\"localTime\":\"" + localDate.format(new Date()) + "\""
                +",\"instanceName\":" + (instanceName.length()==0 ? "null" : ("\"" + instanceName + "_XL" + "\""))
                +",\"product\":\"" + ProductInfo.PRODUCT + "\""
                +",\"release\":\""+ProductInfo.current().getRelease()+"\""
                +",\"build\":\""+ProductInfo.current().getBuild()+"\""
                +",\"expiry\":\""+Logger.getLicense().getExpiry()+"\""
                +",\"extractStatus\":\"" + TransferStatus.extractStatus + "\""
                +",\"extractStatusDesc\":\"" + TransferStatus.extractStatusDesc + "\""
                +",\"loadStatus\":\"" + TransferStatus.loadStatus + "\""
                +",\"loadStatusDesc\":\"" + TransferStatus.loadStatusDesc + "\""
                +",\"diskFreeGB\":"+diskFreeGB
                +",\"memFreeMB\":"+memFreeMB
                + (TransferStatus.lastExtract == 0 ? "" : ",\"lastExtract\":\"" + isoDate.format(TransferStatus.lastExtract) + "\"")
                + (TransferStatus.lastLoad == 0 ? "" : ",\"lastLoad\":\"" + isoDate.format(TransferStatus.lastLoad) + "\"") +
            "}");
        } else if(method != null && method.equals("list")) {
            // Reads the active config. With no tables section nothing is written, not even "[]".
            Map tables = Logger.getActiveConfig().getSection(Config.TABLES);
            if(tables == null)
                return;

            out.print("[");
            boolean first = true;

            for(String tableName : (Set<String>)tables.keySet()) {
                Map table = (Map)tables.get(tableName);
                String tableSelected = (String)table.get("select");
                String tableXfer = (String)table.get("xfer");
                String tablePartFolder = (String)table.get("partition_folder");

                // Selection is matched without regard to case here, unlike the exact "Y" checks
                // elsewhere. isPartitioned is true only for a non-empty partition folder.
                if(tableSelected.equalsIgnoreCase("Y")) {
                    if(first)
                        first=false;
                    else
                        out.print(",");

                    out.print("{\"tableName\":\"" + tableName + "\",\"transfer\":\"" + tableXfer + "\",\"isPartitioned\":" + ((tablePartFolder == null || tablePartFolder.length() == 0) ? "false" : "true") + "}");
                }

            }
            out.println("]");
        } else if(method != null && method.equals("event")) {
            out.println("{}");
        }
    }

    /**
     * A null input gives an empty map, and text that Jackson cannot read as an object gives null,
     * so callers can tell a missing input from a malformed one.
     */
    public static HashMap parseJsonMap(String json) {
        if(json == null) {
            return new HashMap();
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json,HashMap.class);
        } catch(Exception e) {
        }
        return null;
    }

}
