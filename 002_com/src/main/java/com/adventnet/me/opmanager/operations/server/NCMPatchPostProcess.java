/*
 * Runs data-migration steps against the persistence layer through DataAccess. The steps rewrite
 * stored syslog state-check patterns, copy email task data into NCM-prefixed tables, merge SNMP
 * credential profiles both ways between CredentialManager and NCMSharedProfile, and sync listed
 * system properties into NCMClientProps. Others prune personality definitions whose tables are
 * absent, install a tray icon and turn %name% configlet placeholders into $name. Each public
 * method is a separate step reached through the lazily created singleton, and private helpers do
 * the lookups and writes. Steps share no in-memory state and pass data only through database rows
 * and files. Most steps catch and log or print their own exceptions, so one failing step does not
 * stop a caller from running the next.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCMPatchPostProcess 
{
    private static final Logger LOGGER = Logger.getLogger(NCMPatchPostProcess.class.getName());

    /**
     * Set on the first getInstance call; the class has no other instance fields, so every caller
     * reuses one object that carries no data between steps.
     */
    private static NCMPatchPostProcess instance = null;

    private NCMPatchPostProcess() {
    }

    /**
     * Creates the instance on first use; because the object holds no state, every caller sees the
     * same behavior whichever instance it reaches.
     */
    public static NCMPatchPostProcess getInstance() {
        if (instance == null) {
            instance = new NCMPatchPostProcess();
        }
        return instance;
    }

    /**
     * Rewrites stored syslog state-check patterns in place. Each regex/oldRegex pair selects rows
     * whose REGEX column holds the oldRegex text and replaces it with regex. A final pass then
     * normalizes every remaining pattern that contains * or +. The $SYSLOG_SERVER_IP token is
     * stored text and is kept unchanged in both strings. Calls run in order and each commits on
     * its own, so a row rewritten by one pair is already visible to later pairs and to the final
     * pass.
     */
    public void updateSyslogRegexStateCPU100Perc_123323() {

        // oldRegex is used as a value in a Criteria on the REGEX column rather than run as a
        // pattern; if no stored row is selected, the call changes nothing.
        String regex = "logging server $SYSLOG_SERVER_IP";
        String oldRegex = "logging server $SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set syslog config \"$SYSLOG_SERVER_IP\"";
        oldRegex = "set syslog config \"*$SYSLOG_SERVER_IP\"*.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "rsyslog\\s*$SYSLOG_SERVER_IP$";
        oldRegex = "rsyslog\\s.*$SYSLOG_SERVER_IP$.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging $SYSLOG_SERVER_IP$";
        oldRegex = "logging $SYSLOG_SERVER_IP$\\s*.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "log module default server $SYSLOG_SERVER_IP";
        oldRegex = "log module default server $SYSLOG_SERVER_IP$.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "info-center loghost $SYSLOG_SERVER_IP";
        oldRegex = "info-center loghost $SYSLOG_SERVER_IP$\\s*.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "info-center source default channel (2|loghost) log level error(s)?";
        oldRegex = "info-center source default channel (2|loghost) log level error(s)?.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog hostname\\s*$SYSLOG_SERVER_IP";
        oldRegex = "syslog hostname((\\s+$SYSLOG_SERVER_IP\\s*)|(.*\\s+$SYSLOG_SERVER_IP\\s+.*)|(.*\\s+$SYSLOG_SERVER_IP$))";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog host\\s*$SYSLOG_SERVER_IP";
        oldRegex = "syslog host((\\s+$SYSLOG_SERVER_IP\\s*)|(.*\\s+$SYSLOG_SERVER_IP\\s+.*)|(.*\\s+$SYSLOG_SERVER_IP$))";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog\\s*info\\s*on";
        oldRegex = "syslog\\s*info\\s*on.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging host \\S+ $SYSLOG_SERVER_IP$";
        oldRegex = "logging host + $SYSLOG_SERVER_IP$";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging\\s*ip\\s*$SYSLOG_SERVER_IP\\s*local[0-7]\\s*(info)";
        oldRegex = "logging\\s*ip\\s*$SYSLOG_SERVER_IP\\s*local[0-7]\\s*(info)\\s*";

        executeUpdateRegex(regex, oldRegex, null);

        // Targets the same text as the first pair but selects a variant with a space before .*, so
        // two differently stored forms end up identical.
        regex = "logging server $SYSLOG_SERVER_IP";
        oldRegex = "logging server $SYSLOG_SERVER_IP .*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog-host $SYSLOG_SERVER_IP";
        oldRegex = "syslog-host $SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logger syslog $SYSLOG_SERVER_IP";
        oldRegex = "logger syslog $SYSLOG_SERVER_IP .*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set log output=syslog server=$SYSLOG_SERVER_IP";
        oldRegex = "set log output=syslog server=$SYSLOG_SERVER_IP$\\s*.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging host $SYSLOG_SERVER_IP";
        oldRegex = "logging host $SYSLOG_SERVER_IP\\s*$";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set logging server \\d ip-addr $SYSLOG_SERVER_IP\\s\\S*\\s\\S*\\sseverity [6|7|8] state enable";
        oldRegex = "set logging server \\d ip-addr $SYSLOG_SERVER_IP .*severity [6|7|8].*state enable";

        executeUpdateRegex(regex, oldRegex, null);

        // Same target as the previous pair; this oldRegex has two spaces and no \d after server,
        // covering rows stored without the server number.
        regex = "set logging server \\d ip-addr $SYSLOG_SERVER_IP\\s\\S*\\s\\S*\\sseverity [6|7|8] state enable";
        oldRegex = "set logging server  ip-addr $SYSLOG_SERVER_IP .*severity [6|7|8].*state enable";

        executeUpdateRegex(regex, oldRegex, null);

        // The rsyslog target was already set by an earlier pair; this pair and the next map
        // further stored variants onto the same text, one without a trailing .* and one with .*
        // right after rsyslog.
        regex = "rsyslog\\s*$SYSLOG_SERVER_IP$";
        oldRegex = "rsyslog\\s.*$SYSLOG_SERVER_IP$";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "rsyslog\\s*$SYSLOG_SERVER_IP$";
        oldRegex = "rsyslog.*$SYSLOG_SERVER_IP$.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "(syslog hostname\\s*$SYSLOG_SERVER_IP|syslog loghost\\s*$SYSLOG_SERVER_IP)";
        oldRegex = "syslog hostname.*$SYSLOG_SERVER_IP";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog host\\s*$SYSLOG_SERVER_IP";
        oldRegex = "syslog host.*$SYSLOG_SERVER_IP";

        executeUpdateRegex(regex, oldRegex, null);

        // Collapses a stored multi-line block, whose lines are joined by $.*, down to its first
        // line. The inner lines are then added as separate rows for one named personality by
        // addSyslogStateRegex, so each line is checked on its own.
        regex = "config log syslogd filter";
        oldRegex = "config log syslogd filter$.*set severity information$.*end$";
        executeUpdateRegex(regex, oldRegex, null);

        regex = "set severity information";
        // Added only when the named personality exists and no row with this text and personality
        // is stored yet, so running the method twice adds no duplicates.
        addSyslogStateRegex(regex, "FortiGateFirewall");

        regex = "config log syslogd setting";
        oldRegex = "config log syslogd setting$.*set server \"$SYSLOG_SERVER_IP\"$.*set status enable$.*end";
        executeUpdateRegex(regex, oldRegex, null);

        regex = "set server \"$SYSLOG_SERVER_IP\"";
        addSyslogStateRegex(regex, "FortiGateFirewall");

        regex = "set status enable";
        addSyslogStateRegex(regex, "FortiGateFirewall");

        //Update any regex that has * or +
        try {
            // Reads every row of the table for all personalities, after the pair updates above
            // have committed, so the patterns just written are normalized as well. For example, a
            // stored rsyslog\s*$SYSLOG_SERVER_IP$ passes through unchanged because its star
            // follows \s.
            DataObject dobj = DataAccess.get("NCMSyslogStateCheckerRegEx", (Criteria) null);
            if (!dobj.isEmpty() && dobj.containsTable("NCMSyslogStateCheckerRegEx")) {
                Iterator iter = dobj.getRows("NCMSyslogStateCheckerRegEx");

                while (iter.hasNext()) {
                    try {
                        Row row = (Row) iter.next();
                        String rgx = String.valueOf(row.get("REGEX"));
                        LOGGER.log(Level.SEVERE, "############### regex : " + rgx);

                        // Rows without * or + are skipped. A stored .*host $SYSLOG_SERVER_IP.* is
                        // rewritten to host $SYSLOG_SERVER_IP.
                        if (rgx.contains("*") || rgx.contains("+")) {
                            String rgxNew = fixSyslogStateRegexForDXCustomers(rgx);
                            LOGGER.log(Level.SEVERE, "############### processedRegex : " + rgxNew);

                            // equalsIgnoreCase means a rewrite that differs only in letter case,
                            // such as \S against \s, is not saved.
                            if (!rgx.equalsIgnoreCase(rgxNew)) {
                                LOGGER.log(Level.SEVERE, "############### updating regex : " + rgxNew);

                                // Changes are staged in dobj and written together after the loop;
                                // the per-row catch lets a bad row be skipped while the other rows
                                // are still staged.
                                row.set("REGEX", rgxNew);
                                dobj.updateRow(row);
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Error Occurred while changing the regex in syslog state checker class : ", ex);
                    }
                }
                // One commit for every staged row; if it throws, the outer catch logs the error
                // and the method returns normally.
                DataAccess.update(dobj);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error Occurred while fetching personality : ", ex);
        }
    }

    /**
     * Turns a loosely written pattern into one with explicit whitespace classes, in two passes
     * over its characters. The first pass drops a leading .* or \s* and a trailing .* or \s*, and
     * rewrites **, +, .* and lone stars. The second pass merges adjacent whitespace tokens and
     * strips a leading or trailing \s* or \s+. Example: logging host + $SYSLOG_SERVER_IP$ becomes
     * logging host \S+ $SYSLOG_SERVER_IP$.
     */
    private String fixSyslogStateRegexForDXCustomers(String input) {
        char[] charArray = input.toCharArray();
        int length = charArray.length;
        // i is the read position; branches that consume two characters bump it once themselves and
        // once more at the bottom of the loop.
        int i = 0;

        StringBuilder sb = new StringBuilder();

        // A leading .* is skipped by starting the read at index 2, so .*syslog becomes syslog.
        if (length >= 2 && charArray[0] == '.' && charArray[1] == '*') {
            i = 2;
        }
        // A leading \s* or \S* is skipped the same way by starting at index 3.
        if (length > 2 && (charArray[0] == '\\' && (charArray[1] == 's' || charArray[1] == 'S') && charArray[2] == '*')) {
            i = 3;
        }

        while (i < length) {

            //process **
            if (i + 1 < length && (charArray[i] == '*' && charArray[i + 1] == '*')) {
                // Two stars in a row become \s*\S*; i moves past the first star here and past the
                // second at the loop bottom, so a**b becomes a\s*\S*b.
                sb.append("\\s*\\S*");
                i = i + 1;
            }
            //process + replace
            else if (charArray[i] == '+') {

                // From index 2 on, a + after a space becomes \S+, so host + x turns into host \S+
                // x. A + after any other character except s becomes \s+. A + after \s or after an
                // s is copied as written, which keeps \s+ intact.
                if (i > 1 && charArray[i - 2] != '\\' && charArray[i - 1] != 's' && charArray[i] != 'S') {
                    if (charArray[i - 1] == ' ') {
                        sb.append("\\S+");
                    } else {
                        sb.append("\\s+");
                    }
                } else if (i == 0) {
                    // A + at index 0 has nothing before it and becomes \S+.
                    sb.append("\\S+");
                } else {
                    // Reached for a + at index 1 and for a + following \s or s; the + is kept as
                    // written.
                    sb.append(charArray[i] + "");
                }
            }
            //process .*
            else if (i < length - 2 && i > 0 && (charArray[i] == '.' && charArray[i + 1] == '*')) {
                // A .* strictly inside the pattern becomes \s*, so a .*severity turns into a
                // \s*severity, and i skips the star. The length - 2 bound leaves a final .* to the
                // trailing-drop branch below.
                sb.append("\\s*");
                i = i + 1;
            }
            //process * for * and replace
            else if (charArray[i] == '*') {
                if (i == 0 || i == length - 1) {//skip a leading or trailing '*'
                    //do nothing
                } else if (i > 1 && i < length - 1 && (charArray[i - 2] == '\\' && (charArray[i - 1] == 's' || charArray[i - 1] == 'S'))) {
                    // A star right after \s or \S is kept, so \s* and \S* survive unchanged.
                    sb.append(charArray[i] + "");
                } else if (i == 1) {
                    // Any other lone star, whether at index 1 or further in, is read as whitespace
                    // and becomes \s*; set*server becomes set\s*server.
                    sb.append("\\s*");
                } else {
                    sb.append("\\s*");
                }
            }
            //drop a trailing .* or \s*
            else if ((i == length - 2 && charArray[i] == '.' && charArray[i + 1] == '*') || (i == length - 3 && charArray[i] == '\\' && (charArray[i + 1] == 's' || charArray[i + 1] == 'S') && charArray[i + 2] == '*')) {
                // The bounds place the matched token at the very end, so breaking drops only those
                // two or three characters; syslog\s*info\s*on.* ends as syslog\s*info\s*on.
                break;
            }
            //for append all other character
            else {
                sb.append(charArray[i] + "");
            }
            i = i + 1;
        }

        // Second pass over the first pass's output, with a fresh length, array and builder, so it
        // sees tokens the first pass produced, such as a \s* made from a lone star.
        String output = sb.toString();
        length = output.length();
        charArray = output.toCharArray();
        sb = new StringBuilder();
        i = 0;

        //collapse \s*\s+ and \s+\s* into \s+, and strip a leading or trailing whitespace pattern
        while (i < length) {
            // \S variants match here too and also come out as \s+. i advances five here and one
            // more at the bottom, consuming all six characters. Example: set*\s+x leaves the first
            // pass as set\s*\s+x and ends as set\s+x.
            if (i + 5 < length && charArray[i] == '\\' && (charArray[i + 1] == 's' || charArray[i + 1] == 'S') && charArray[i + 2] == '*' && charArray[i + 3] == '\\' && (charArray[i + 4] == 's' || charArray[i + 4] == 'S') && charArray[i + 5] == '+') {
                sb.append("\\s+");
                i = i + 5;
            } else if (i + 5 < length && charArray[i] == '\\' && (charArray[i + 1] == 's' || charArray[i + 1] == 'S') && charArray[i + 2] == '+' && charArray[i + 3] == '\\' && (charArray[i + 4] == 's' || charArray[i + 4] == 'S') && charArray[i + 5] == '*') {
                // The reverse order is merged to \s+ the same way, again consuming six characters.
                sb.append("\\s+");
                i = i + 5;
            } else if ((i + 3 == length && charArray[i] == '\\' && (charArray[i + 1] == 's' || charArray[i + 1] == 'S') && (charArray[i + 2] == '*' || charArray[i + 2] == '+')) || (i == 0 && (charArray[i] == '\\' && (charArray[i + 1] == 's' || charArray[i + 1] == 'S') && charArray[i + 2] == '*' || charArray[i + 2] == '+'))) {
                i = i + 2;
            } else {
                sb.append(charArray[i]);
            }
            i += 1;
        }

        output = sb.toString();

        return output;
    }

    /**
     * Strips a leading .* from stored patterns. Most pairs select rows holding an oldRegex that
     * starts with .* and write the shorter regex. Two pairs pass a personality name, so only that
     * personality's rows change; the other pairs apply to every personality.
     */
    public void updateSyslogRegexStateCPU100Perc() {

        String regex = "logging host $SYSLOG_SERVER_IP";
        String oldRegex = ".*logging host $SYSLOG_SERVER_IP .*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging syslog (notification|information|debugging)";
        oldRegex = ".*logging syslog (notification|information|debugging)";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "dest=syslog server=$SYSLOG_SERVER_IP secure";
        oldRegex = ".*dest=syslog server=$SYSLOG_SERVER_IP secure.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "log host $SYSLOG_SERVER_IP level (notices|informational|debugging)";
        oldRegex = ".*log host $SYSLOG_SERVER_IP level (notices|informational|debugging)";

        executeUpdateRegex(regex, oldRegex, null);

        // Limited to the personality named here; if it is not found, executeUpdateRegex keeps -1
        // and the update applies to every personality.
        regex = "host $SYSLOG_SERVER_IP";
        oldRegex = ".*host $SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, "F5Bigip10X");

        regex = "syslog\\s*ip\\s*host\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*syslog\\s*ip\\s*host\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging\\s*subsystem\\s*cnfg\\s*info";
        oldRegex = ".*logging\\s*subsystem\\s*cnfg\\s*info.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "logging\\s*subsystem\\s*tels\\s*info";
        oldRegex = ".*logging\\s*subsystem\\s*tels\\s*info";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set\\s*server\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*set\\s*server\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set\\s*status\\s*enable";
        oldRegex = ".*set\\s*status\\s*enable.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog\\s*server\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*syslog\\s*server\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog-server\\s*host\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*syslog-server\\s*host\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        // Three pairs map to this same target: this one, the next one that selects the bare host
        // form, and a later one limited to a single personality that selects the form with a
        // literal space.
        regex = "set system\\s*syslog\\s*host\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*system\\s*syslog\\s*host\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set system\\s*syslog\\s*host\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*host\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "syslog\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*syslog\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "info-center loghost $SYSLOG_SERVER_IP$";
        oldRegex = ".*info-center loghost $SYSLOG_SERVER_IP$.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "info-center source default channel (2|loghost) log level";
        oldRegex = "info-center source default channel (2|loghost) log level.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "info-center loghost $SYSLOG_SERVER_IP$";
        oldRegex = ".*info-center loghost $SYSLOG_SERVER_IP$.*";

        executeUpdateRegex(regex, oldRegex, null);

        regex = "set system\\s*syslog\\s*host\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*host $SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, "JuniperSRX");

        regex = "logging\\s*$SYSLOG_SERVER_IP";
        oldRegex = ".*logging\\s*$SYSLOG_SERVER_IP.*";

        executeUpdateRegex(regex, oldRegex, null);
    }

    /**
     * Sets REGEX to newRegex on every NCMSyslogStateCheckerRegEx row selected by oldRegex,
     * optionally narrowed to one personality. The name is first resolved to its PERSONALITYID. A
     * null or empty name, no match or a failed lookup all leave the sentinel -1, and then no
     * personality filter is added. The write is one UpdateQuery, so zero matching rows is a quiet
     * no-op.
     */
    private void executeUpdateRegex(String newRegex, String oldRegex, String personality)
    {
        try {
            Long personslityId = -1L;
            if (personality != null && !personality.equals("")) {

                try {
                    DataObject dobj = DataAccess.get("NCMPersonality", new Criteria(new Column("NCMPersonality", "PERSONALITYNAME"), personality, 0, false));
                    if (!dobj.isEmpty() && dobj.containsTable("NCMPersonality")) {
                        personslityId = (Long) dobj.getFirstValue("NCMPersonality", "PERSONALITYID");
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error Occurred while fetching personality : ", ex);
                }
            }

            Criteria cri = new Criteria(new Column("NCMSyslogStateCheckerRegEx", "REGEX"), oldRegex, 0, false);

            // Only a positive id narrows the Criteria; with -1 the update spans all personalities.
            if (personslityId > 0) {
                cri = cri.and(new Column("NCMSyslogStateCheckerRegEx", "PERSONALITYID"), personslityId, 0);
            }

            UpdateQueryImpl updateQuery = new UpdateQueryImpl("NCMSyslogStateCheckerRegEx");
            updateQuery.setUpdateColumn("REGEX", newRegex);
            updateQuery.setCriteria(cri);
            DataAccess.update(updateQuery);
        } catch (DataAccessException e) {
            // Only DataAccessException is caught and printed here, so a caller goes on to its next
            // pair; other runtime exceptions propagate to that caller.
            e.printStackTrace();
        }
    }

    /**
     * Copies each Email_Task_Input row into NCM_Email_Task_Input, storing the same id under
     * NCM_INPUT_ID. It then copies the matching recipient addresses and fills NCM_INPUT_ID in
     * three reference tables. If Email_Task_Input has no rows, none of the follow-up steps run.
     */
    public void updateNCMEmailTaskTables() {

        try {

            DataObject dobj = DataAccess.get("Email_Task_Input", (Criteria) null);
            // New rows are gathered in dobj1 and inserted with one DataAccess.add after the loop.
            DataObject dobj1 = DataAccess.constructDataObject();

            if (!dobj.isEmpty() && dobj.containsTable("Email_Task_Input")) {

                Iterator it = dobj.getRows("Email_Task_Input");
                while (it.hasNext()) {
                    Row rowDB = (Row) it.next();
                    Row row = new Row("NCM_Email_Task_Input");
                    row.set("NCM_INPUT_ID", rowDB.get("INPUT_ID"));
                    row.set("FROM_ADDRESS", rowDB.get("FROM_ADDRESS"));
                    row.set("SUBJECT", rowDB.get("SUBJECT"));
                    row.set("MESSAGE", rowDB.get("MESSAGE"));
                    row.set("MSGTYPE", rowDB.get("MSGTYPE"));
                    dobj1.addRow(row);
                }
                DataAccess.add(dobj1);

                // Runs after the input rows are added. A DataAccessException from the address copy
                // skips the three reference updates and is printed by the catch below.
                executeUpdateNCMToAddress();
                // Each reference-table call catches its own exceptions, so a failure on one table
                // does not stop the other two.
                executeNCMEmailTaskReferences("NCMEmailRecipients");
                executeNCMEmailTaskReferences("NCMCMEmailActionInfo");
                executeNCMEmailTaskReferences("NCMEmailRecipientsDR");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies To_Address rows into NCM_To_Address, carrying INPUT_ID over as NCM_INPUT_ID and
     * TO_ADDRESS as NCM_TO_ADDRESS.
     */
    private void executeUpdateNCMToAddress() throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("To_Address"));
        sq.addSelectColumn(new Column("To_Address", "*"));
        // The inner join keeps only addresses whose INPUT_ID exists in Email_Task_Input, the same
        // ids the caller has just copied.
        Join join1 = new Join("To_Address", "Email_Task_Input", new String[]{"INPUT_ID"}, new String[]{"INPUT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join1);

        DataObject dobj = DataAccess.get(sq);

        DataObject dobj1 = DataAccess.constructDataObject();

        if (!dobj.isEmpty() && dobj.containsTable("To_Address")) {
            Iterator it = dobj.getRows("To_Address");
            while (it.hasNext()) {
                Row rowDB = (Row) it.next();
                Row row = new Row("NCM_To_Address");
                row.set("NCM_INPUT_ID", rowDB.get("INPUT_ID"));
                row.set("NCM_TO_ADDRESS", rowDB.get("TO_ADDRESS"));
                dobj1.addRow(row);
            }
            DataAccess.add(dobj1);
        }
    }

    /**
     * For every row in tableName whose INPUT_ID exists in Email_Task_Input, copies INPUT_ID into
     * NCM_INPUT_ID. The staged updates commit together through one DataAccess.update.
     */
    private void executeNCMEmailTaskReferences(String tableName) throws DataAccessException {

        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            Join join1 = new Join(tableName, "Email_Task_Input", new String[]{"INPUT_ID"}, new String[]{"INPUT_ID"}, Join.INNER_JOIN);
            sq.addJoin(join1);
            DataObject dobj = DataAccess.get(sq);
            if (!dobj.isEmpty() && dobj.containsTable(tableName)) {
                Iterator it = dobj.getRows(tableName);
                while (it.hasNext()) {
                    Row rowDB = (Row) it.next();
                    rowDB.set("NCM_INPUT_ID", rowDB.get("INPUT_ID"));
                    dobj.updateRow(rowDB);
                }
                DataAccess.update(dobj);
            }
        } catch (Exception ex) {
            // Every exception is printed and swallowed here, so the declared DataAccessException
            // never reaches the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a TYPE 0 row with regex for the named personality, but only if the personality
     * exists and no row with the same REGEX and PERSONALITYID is stored. A null or empty
     * personality does nothing, and lookup or write failures are logged and skipped.
     */
    private void addSyslogStateRegex(String regex, String personality) 
    {
        Long personslityId = -1L;
        if (personality != null && !personality.equals("")) {

            try {
                DataObject dobj = DataAccess.get("NCMPersonality", new Criteria(new Column("NCMPersonality", "PERSONALITYNAME"), personality, 0, false));
                if (!dobj.isEmpty() && dobj.containsTable("NCMPersonality")) {
                    personslityId = (Long) dobj.getFirstValue("NCMPersonality", "PERSONALITYID");
                }
                // An unknown personality leaves -1, which skips the insert, so no row is ever
                // added without a personality id.
                if (personslityId > 0) {
                    DataObject regexdobj = DataAccess.get("NCMSyslogStateCheckerRegEx", new Criteria(new Column("NCMSyslogStateCheckerRegEx", "REGEX"), regex, 0, false).and(new Column("NCMSyslogStateCheckerRegEx", "PERSONALITYID"), personslityId, 0, false));

                    // An empty result means there is no duplicate, so the new row is written; when
                    // a matching row exists the table is left as it is.
                    if (regexdobj.isEmpty() && !regexdobj.containsTable("NCMSyslogStateCheckerRegEx")) {
                        DataObject DO = DataAccess.constructDataObject();
                        Row row = new Row("NCMSyslogStateCheckerRegEx");
                        row.set("PERSONALITYID", personslityId);
                        row.set("TYPE", 0);
                        row.set("REGEX", regex);
                        DO.addRow(row);
                        DataAccess.update(DO);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred while fetching personality : ", ex);
            }
        }
    }

    /**
     * With justAddProperty true, this only stores MergeSNMPProfiles=true in NCMClientProps.
     * Otherwise it merges SNMP credentials in both directions and records each pairing in
     * NCMOPMSNMPProfileMapping.
     */
    public void applySnmpProfilesPatch(boolean justAddProperty) {

        if (justAddProperty) {
            try {
                DataObject dobj = new WritableDataObject();
                Row row = new Row("NCMClientProps");
                row.set("PROPERTYNAME", "MergeSNMPProfiles");
                row.set("PROPERTYVALUE", "true");

                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Both sources are read before either copy starts, so credentials created by
                // copyProfilesToOPM are not in opmProfiles and are not copied back by
                // copyProfilesToNCM.
                DataObject ncmProfiles = getNCMSNMPProfiles();
                DataObject opmProfiles = getOPMSNMPProfiles();

                // An exception from either copy ends the merge at that point and is logged below;
                // profiles and mappings already written stay in place.
                this.copyProfilesToOPM(ncmProfiles);
                this.copyProfilesToNCM(opmProfiles);

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while updating snmp patch : ", ex);
            }
        }
    }

    /**
     * Adds each CredentialManager SNMP credential as a profile through RESTApiQueryUtil, named
     * opm_ plus the credential name, and maps the old CREDENTIALID to the returned id. Detail
     * values come from the joined rows already held in opmProfiles, so no further query runs per
     * credential. An exception on any credential stops the remaining ones.
     */
    private void copyProfilesToNCM(DataObject opmProfiles) throws Exception 
    {
        if (!opmProfiles.isEmpty()) {
            Iterator it = opmProfiles.getRows("CredentialManager");

            while (it.hasNext()) {
                Row row = (Row) it.next();

                String profileID = String.valueOf(row.get("CREDENTIALID"));
                // A credential named core becomes opm_core.
                String profileName = "opm_" + (String) row.get("CREDENTIALNAME");
                String description = (String) row.get("DESCRIPTION");
                // A TYPE containing v3 selects SNMPv3; the only other type getOPMSNMPProfiles
                // returns is SNMP v1/v2, which takes the else branch.
                int snmpVersion = ((String) row.get("TYPE")).contains("v3") ? 3 : 1;

                Properties prop = new Properties();

                prop.put("credentialName", profileName);
                prop.put("description", description != null ? description : "");

                if (snmpVersion == 3) {
                    // The detail row is picked from the joined SNMPV3CREDENTIALDETAILS rows by
                    // CREDENTIALID, so it belongs to this credential.
                    Row profileProps = opmProfiles.getRow("SNMPV3CREDENTIALDETAILS", new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), profileID, QueryConstants.EQUAL));

                    String port = String.valueOf(profileProps.get("PORT"));
                    String userName = (String) profileProps.get("USERNAME");
                    String contextName = (String) profileProps.get("CONTEXTNAME");
                    String authProtocol = (String) profileProps.get("AUTHPROTOCOL");
                    String privProtocol = (String) profileProps.get("PRIVPROTOCOL");
                    String authPassword = (String) profileProps.get("AUTHPASSWORD");
                    String privPassword = (String) profileProps.get("PRIVPASSWORD");

                    // A missing protocol also blanks its password, so no password is passed on
                    // without its protocol; null user and context names become empty strings.
                    if (authProtocol == null) {
                        authProtocol = "";
                        authPassword = "";
                    }

                    if (privProtocol == null) {
                        privProtocol = "";
                        privPassword = "";
                    }

                    if (userName == null) {
                        userName = "";
                    }

                    if (contextName == null) {
                        contextName = "";
                    }

                    prop.put("port", port);
                    prop.put("version", "v3");
                    prop.put("username", userName);
                    prop.put("context", contextName);
                    prop.put("authProtocol", authProtocol);
                    prop.put("privProtocol", privProtocol);
                    prop.put("authPwd", authPassword);
                    prop.put("privPwd", privPassword);
                } else {

                    Row profileProps = opmProfiles.getRow("SnmpCredentialDetails", new Criteria(new Column("SnmpCredentialDetails", "CREDENTIALID"), profileID, QueryConstants.EQUAL));

                    String port = String.valueOf(profileProps.get("PORT"));
                    String readCommunity = (String) profileProps.get("READCOMMUNITY");
                    String writeCommunity = (String) profileProps.get("WRITECOMMUNITY");

                    prop.put("port", port);
                    prop.put("version", "v1/v2");
                    prop.put("readCommunity", readCommunity);
                    prop.put("writeCommunity", writeCommunity);

                }

                // A returned -1 is taken as failure and records no mapping; any other value is
                // stored as NCMPROFILEID.
                long id = RESTApiQueryUtil.getInstance().addSNMPProfile(prop);

                if (id != -1) {
                    Row newRow = new Row("NCMOPMSNMPProfileMapping");
                    newRow.set("OPMPROFILEID", profileID);
                    newRow.set("NCMPROFILEID", id);

                    DataObject dobj = new WritableDataObject();
                    dobj.addRow(newRow);

                    // Each mapping is inserted on its own, so profiles copied before a later
                    // exception keep their mappings.
                    DataAccess.add(dobj);
                }

            }
        }
    }

    /**
     * Creates a CredentialManager credential for each SNMP profile in NCMSharedProfile through
     * FillCredentialDetails and records the pairing. Profile settings live as name/value rows in
     * NCMProfileProps, so each value is fetched by PROPERTYNAME and PROFILEID from the rows
     * already loaded.
     */
    private void copyProfilesToOPM(DataObject ncmProfiles) throws Exception 
    {
        if (!ncmProfiles.isEmpty()) {

            Iterator it = ncmProfiles.getRows("NCMSharedProfile");

            while (it.hasNext()) {

                boolean status = false;
                Row row = (Row) it.next();

                String profileID = String.valueOf(row.get("PROFILEID"));
                // SnmpVersion is stored as text and parsed here; 3 selects the v3 branch and any
                // other number is treated as v1/v2.
                Long version = Long.parseLong((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "SnmpVersion", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE"));

                // A profile named Snmp_core becomes ncm_core; String.replace removes every Snmp_
                // occurrence, not just a prefix.
                String profileName = "ncm_" + ((String) row.get("PROFILENAME")).replace("Snmp_", "");
                String description = (String) row.get("DESCRIPTION");
                String port = String.valueOf(ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "SnmpPort", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE"));

                Properties prop = new Properties();
                prop.setProperty("port", port);
                prop.setProperty("credentialName", profileName);
                prop.setProperty("description", (description != null) ? description : "");
                // A timeout of 5 and retries of 0 are set on every copied credential, whatever the
                // source profile holds.
                prop.setProperty("timeout", "5");
                prop.setProperty("retries", "0");

                FillCredentialDetails fillCredentDetails = new FillCredentialDetails();

                if (version == 3) {

                    String authPassword = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "AuthPassword", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");
                    String privPassword = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "PrivPassword", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");
                    String username = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "UserName", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");
                    String context = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "ContextName", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");
                    int authPro = Integer.parseInt((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "AuthProtocol", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE"));
                    int privPro = Integer.parseInt((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "PrivProtocol", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE"));

                    String authProtocol = null;
                    String privProtocol = null;

                    // 21 - md5 , 22-sha , 49-aes , 50-des
                    if (authPro == 21) {
                        authProtocol = "MD5";
                    } else if (authPro == 22) {
                        authProtocol = "SHA";
                    } else {
                        // An unrecognized auth code clears both the protocol and its password, so
                        // neither is passed on; the privacy branch below does the same.
                        authProtocol = "";
                        authPassword = "";
                    }
                    if (privPro == 49) {
                        privProtocol = "AES-128";
                    } else if (privPro == 50) {
                        privProtocol = "DES";
                    } else {
                        privProtocol = "";
                        privPassword = "";
                    }

                    if (username == null) {
                        username = "";
                    }
                    if (context == null) {
                        context = "";
                    }

                    prop.setProperty("authPwd", authPassword);
                    prop.setProperty("privPwd", privPassword);
                    prop.setProperty("username", username);
                    prop.setProperty("contextname", context);
                    prop.setProperty("authProtocol", authProtocol);
                    prop.setProperty("privProtocol", privProtocol);
                    prop.setProperty("credentialType", "SNMP v3");
                    prop.setProperty("version", "v3");
                } else {
                    String read = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "ReadCommunity", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");
                    String write = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "WriteCommunity", 0).and(new Column("NCMProfileProps", "PROFILEID"), profileID, 0)).get("PROPERTYVALUE");

                    prop.setProperty("writeCommunity", write);
                    prop.setProperty("readCommunity", read);
                    prop.setProperty("update", "false");
                    prop.setProperty("version", "v1/v2");
                    prop.setProperty("credentialType", "SNMP v1/v2");
                }

                try {
                    // Any exception from updateCredentials is swallowed and leaves status false,
                    // so that profile gets no mapping and the loop moves on.
                    fillCredentDetails.updateCredentials(prop, "add");
                    status = true;
                } catch (Exception e) {

                }

                if (status) {
                    // The new credential's id is found by looking up profileName; if several rows
                    // share that name, the first row returned is used.
                    DataObject dobj = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), profileName, 0));
                    Long newId = -1L;
                    if (!dobj.isEmpty()) {
                        newId = (Long) dobj.getFirstRow("CredentialManager").get("CREDENTIALID");
                        row = new Row("NCMOPMSNMPProfileMapping");
                        row.set("OPMPROFILEID", newId);
                        row.set("NCMPROFILEID", profileID);
                        dobj = new WritableDataObject();
                        dobj.addRow(row);
                        DataAccess.add(dobj);
                    }
                }
            }
        }
    }

    private DataObject getOPMSNMPProfiles() throws Exception 
    {
        // Get the SNMP credentials from CredentialManager
        String[] profilesTypes = new String[]{"SNMP v1/v2", "SNMP v3"};
        // Loads every CredentialManager row of type SNMP v1/v2 or SNMP v3 together with its detail
        // rows; the left joins keep a credential even when one detail table has no row for it.
        SelectQuery credentialQuery = new SelectQueryImpl(new Table("CredentialManager"));
        credentialQuery.addSelectColumn(new Column("CredentialManager", "*"));
        credentialQuery.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        credentialQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        credentialQuery.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        credentialQuery.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));

        Criteria credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), profilesTypes, QueryConstants.IN);
        credentialQuery.setCriteria(credentialCriteria);

        return DataAccess.get(credentialQuery);

    }

    private DataObject getNCMSNMPProfiles() throws Exception 
    {

        // Loads shared profiles flagged ISSNMPPROFILE = 1 with all their NCMProfileProps rows; the
        // left join keeps profiles that have no properties.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
        sq.addSelectColumn(new Column("NCMSharedProfile", "*"));
        sq.addSelectColumn(new Column("NCMProfileProps", "*"));
        Join join1 = new Join("NCMSharedProfile", "NCMProfileProps", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN);
        sq.addJoin(join1);

        Criteria cri = new Criteria(new Column("NCMSharedProfile", "ISSNMPPROFILE"), 1, 0);

        sq.setCriteria(cri);

        DataObject dobj = DataAccess.get(sq);

        return dobj;
    }

    /**
     * Inserts NCM_COLD_START=false into NCMClientProps; a DataAccessException is printed and the
     * method returns normally.
     */
    public void addNCMColdStartProperty() 
    {
        try {
            DataObject dobj = new WritableDataObject();
            Row row = new Row("NCMClientProps");
            row.set("PROPERTYNAME", "NCM_COLD_START");
            row.set("PROPERTYVALUE", "false");

            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads system_properties.conf from the conf folder under server.dir into the JVM system
     * properties, then copies the listed keys that have values into NCMClientProps. Returns false
     * when reading the file or any earlier step throws; updateClientServerProperties itself always
     * reports true.
     */
    public boolean applySystemPropertiesPatch() 
    {
        //TODO update the below line for any new properties that need to be alter at the time of upgrade
        String[] properties = {
            "NCM_DIFF_LIMIT", "ncm.changedetection.backup.delayInSeconds", "ncm.schedule.backup.timeout", "ncm.schedule.backup.retry", "ncm.report.nipperPath",
            "CONFIG_CHANGE_AUTHORIZED_USERS", "NCM_OPERATION_FAILURE_ALARM_SEVERITY", "NCM_CONFIG_CHANGE_ALARM_SEVERITY", "EXCLUDE_CONFIG_CHANGE_ALARM_USERS", "autoSSHTelnet",
            "ncm.templates.visibletoall", "operator.configlet.autoapproval", "operator.configlet.restriction", "autoLoopDetection", "ncm.compliance.noblockviolation",
            "check.ncm.dnsNameForClientURL", "ncm.disable.reverseDns", "ncm.report.rebrand", "cleanupUserAudit", "ncm.cleanup.hour",
            "ncm.cleanup.minute", "ncm.cleanup.second", "ncm.emailAttachment.maxSizeinMB", "ncm.ssh.blockCipherSuites", "ncm.ssh.allowKeyExchanges", "ncm.ssh.blockHmacs"
        };
        HashMap<String, String> propertyMap = new HashMap<>();
        boolean status = true;
        FileInputStream propFile = null;
        try {
            String serverDir = System.getProperty("server.dir");
            String srcPath = serverDir + File.separator + "conf" + File.separator + "system_properties.conf";
            propFile = new FileInputStream(srcPath);
            // The loaded file sits on top of the existing system properties, which serve as
            // defaults. setProperties installs the result for the whole JVM, so file values win
            // over earlier ones and stay in effect after this method.
            Properties p = new Properties(System.getProperties());
            p.load(propFile);
            System.setProperties(p);
            for (String strProperty : properties) {
                // A key has a value if it is in the file or was already a system property; keys
                // with no value anywhere are left out, so their stored rows are not touched.
                String propertyValue = System.getProperty(strProperty);
                LOGGER.log(Level.INFO, "Property Key Found: " + strProperty + " : " + propertyValue);
                if (propertyValue != null) {
                    LOGGER.log(Level.INFO, "Property Key Found: " + strProperty);
                    propertyMap.put(strProperty, propertyValue);
                }
            }

            status = updateClientServerProperties(propertyMap);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Updating system properties to database failed : ", ex);
            // status becomes false only here; a missing file reaches this catch through
            // FileNotFoundException.
            status = false;
        } finally {
            try {
                if (propFile != null) {
                    propFile.close();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred while closing file stream : ", ex);
            }
        }
        return status;
    }

    /**
     * Upserts each key/value pair into NCMClientProps: existing rows get the new value, the rest
     * are inserted, and one DataAccess.update commits both. Example: given A=1 and B=2 with only A
     * stored, A's row is updated to 1 and a new row for B is added. Returns true whether or not
     * the database work succeeded; failures are only logged.
     */
    private boolean updateClientServerProperties(HashMap<String, String> configs) {

        String[] properties = new String[configs.size()];
        // temp is a copy, so keys can be removed as they are matched without changing the caller's
        // map.
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.putAll(configs);

        int i = 0;
        for (String propertyName : temp.keySet()) {
            properties[i++] = propertyName;
        }

        String tableName = "NCMClientProps";
        String keyColumnName = "PROPERTYNAME";
        String valueColumnName = "PROPERTYVALUE";
        try {
            Criteria cri = new Criteria(new Column(tableName, keyColumnName), properties, QueryConstants.IN);
            DataObject dObj = DataAccess.get(tableName, cri);
            if (dObj.containsTable(tableName)) {
                Iterator<Row> iterator = dObj.getRows(tableName);
                while (iterator.hasNext()) {
                    Row ddRow = iterator.next();
                    String propertyName = (String) ddRow.get(keyColumnName);
                    ddRow.set(valueColumnName, temp.get(propertyName));
                    dObj.updateRow(ddRow);
                    // Removing matched keys leaves in temp only the keys that need a new row.
                    temp.remove(propertyName);
                }
            }

            if (temp.size() > 0) {
                for (String propertyName : temp.keySet()) {
                    LOGGER.log(Level.INFO, "Property: " + propertyName, "");
                    Row ddRow = new Row(tableName);
                    ddRow.set(keyColumnName, propertyName);
                    ddRow.set(valueColumnName, temp.get(propertyName));
                    dObj.addRow(ddRow);
                }
            }
            DataAccess.update(dObj);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching property values from database: ", ex);
        }
        return true;
    }

    /**
     * Removes from personality-configuration.xml every PersonalityConfiguration that lists a
     * ConstituentTable missing from the database, ignoring a fixed set of tables. The edited DOM
     * is written to personality-configuration-new.xml, and that file is then renamed onto the
     * original name. A connection is held for the table checks and closed in finally. Errors are
     * logged and not thrown, despite the throws clause.
     */
    public void checkAndRemoveStalePersonalities() throws Exception {

        Connection conn = null;
        try {
            File inputFile = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ncm" + File.separator + "personality-configuration.xml");
            File destFile = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ncm" + File.separator + "personality-configuration-new.xml");
            conn = RelationalAPI.getInstance().getConnection();
            Document doc = XmlUtil.createDocument(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ncm" + File.separator + "personality-configuration.xml");
            doc.getDocumentElement().normalize();

            String tableName = null;
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();
            // The predicate skips the listed tables, so only other constituent tables can cause a
            // personality to be dropped.
            XPathExpression tableNameExpr = xpath.compile("//PersonalityConfiguration/ConstituentTable/@tableid[.!='NCMDevices' and .!='ResourceConnection' and .!='ManagedResource'and .!='NetworkElement' and .!='NCMResource' and .!='NENetwork' and .!='AlarmStateHolder' and .!='ManagedStateHolder' and .!='ResourceContainer' and .!='ResourceContainee']");
            NodeList tableNameNdes = (NodeList) tableNameExpr.evaluate(doc, XPathConstants.NODESET);
            for (int index = 0; index < tableNameNdes.getLength(); index++) {
                Node childNode = tableNameNdes.item(index);
                tableName = childNode.getNodeValue();
                if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn, null, tableName)) {
                    XPathExpression personalityExpres = xpath.compile("//PersonalityConfiguration/ConstituentTable/@tableid[.='" + tableName + "']/ancestor::PersonalityConfiguration");
                    Node personliatyNode = (Node) personalityExpres.evaluate(doc, XPathConstants.NODE);
                    // A personality with several missing tables is removed on the first of them;
                    // later lookups no longer reach it in the document and can return null, which
                    // this check absorbs.
                    if (personliatyNode != null) {
                        personliatyNode.getParentNode().removeChild(personliatyNode);
                    }
                }
            }
            // The edited document goes to the -new file; renameXMLFile then moves it onto the
            // original path, with the source file as its first argument.
            transformXMLFile(doc, inputFile, destFile);
            renameXMLFile(destFile, inputFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing stale personalities due to", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "Error while removing stale personalities due to", ex);
                }
            }
        }
    }

    /**
     * Serializes the DOM to destFile through a default Transformer, which copies the tree as it
     * stands; inputFile is not read. Returns false and logs if serialization throws.
     */
    public boolean transformXMLFile(Document doc, File inputFile, File destFile) {
        boolean isSuccess = true;
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destFile);
            transformer.transform(source, result);
        } catch (Exception e) {
            isSuccess = false;
            LOGGER.log(Level.SEVERE, "Error while transforming XML file ", e);
        }
        return isSuccess;
    }

    /**
     * Renames inputFile to destFile and returns true only if the source exists and File.renameTo
     * reports success.
     */
    public boolean renameXMLFile(File inputFile, File destFile) {

        boolean exists = false;
        boolean isSuccess = false;
        try {

            exists = inputFile.exists();
            if (exists) {
                if (inputFile.renameTo(destFile)) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while renaming file ", e);
        }
        return isSuccess;
    }

    /**
     * Deletes the listed tray icon executables from binFolder if they are present. binFolder must
     * end with a separator because the names are appended to it directly.
     */
    private void deleteOtherModuleTrayIcon(String binFolder) {
        try {
            String moduleTrayFile[] = {"OpManagerTrayIcon.exe", "OpManagerProbeTrayIcon.exe", "OpManagerCentralTrayIcon.exe", "FirewallAnalyzerTrayIcon.exe", "NetFlowAnalyzerTrayIcon.exe", "OpUtilsTrayIcon.exe"};
            for (int i = 0; i < moduleTrayFile.length; i++) {
                File f = new File(binFolder + moduleTrayFile[i]);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Network Configuration Manager Unable to delete other module trayicon files : ");
        }

    }

    /**
     * On Windows with proType NCM, first removes other tray icon executables. Only when no
     * TrayIconStatus row exists does it set the tray display name in DefaultBrandProps.properties,
     * run trayIcon.bat twice and store TrayIconStatus=true. The stored row makes that part run
     * once; a failed second command leaves the row absent, so a later call tries again.
     */
    public void installTrayIcon() {
        FileOutputStream defaultRebrandOutput = null;
        try {
            String osName = System.getProperty("os.name");
            String edition = System.getProperty("proType");
            LOGGER.log(Level.WARNING, "install Network Configuration Manager method:: Trayicon intall osName : {0} , edition : {1}", new Object[]{osName, edition});
            //tray icon is installed only for the NCM edition on Windows
            if (osName.startsWith("Win") && edition.equals("NCM")) {
                String productHome = PureUtils.rootDir + File.separator;
                deleteOtherModuleTrayIcon(productHome + "bin" + File.separator);
                // Any TrayIconStatus row, whatever its value, skips the rebrand and both script
                // runs.
                DataObject obj = DataAccess.get("NCMClientProps", new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "TrayIconStatus", 0));
                if (obj.isEmpty()) {
                    File defaultRebrandFile = new File(productHome + "conf" + File.separator + "OpManager" + File.separator + "DefaultBrandProps.properties");
                    Properties defaultBrandProps = new Properties();
                    defaultBrandProps.load(new FileInputStream(defaultRebrandFile));
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Network Configuration Manager");
                    defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
                    // Properties.store rewrites the whole file, so the file's original comments
                    // and key order are not kept.
                    defaultBrandProps.store(defaultRebrandOutput, null);
                    // The result of the -r 1 call is ignored; only the -shortcut call decides
                    // whether the status row is written.
                    runCommand("\"" + productHome + "bin" + File.separator + "trayIcon.bat\" -r 1", productHome + "bin");
                    int trayIconType = 5;
                    boolean result = runCommand("\"" + productHome + "bin" + File.separator + "trayIcon.bat\" -shortcut " + trayIconType, productHome + "bin");
                    if (result) {
                        DataObject dobj = DataAccess.constructDataObject();
                        Row sRow = new Row("NCMClientProps");
                        sRow.set("PROPERTYNAME", "TrayIconStatus");
                        sRow.set("PROPERTYVALUE", "true");
                        dobj.addRow(sRow);
                        DataAccess.add(dobj);
                    } else {
                        LOGGER.log(Level.WARNING, "Network Configuration Manager Error installing tray icon");
                        // Returning without the row means the next call repeats the rebrand and
                        // both script runs.
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in Network Configuration Manager installTrayIcon() in NCMPatchPostProcessor.java || Exception :: {0}", ex);
            ex.printStackTrace();
        } finally {
            try {
                if (defaultRebrandOutput != null) {
                    defaultRebrandOutput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts cmd in directory, closes its error stream and polls every 10 ms until the process
     * exits. Once 90 seconds have passed, it calls destroy on each poll. Returns false only if
     * starting or waiting throws, so a command that was killed or exited with an error still
     * yields true.
     */
    private boolean runCommand(String cmd, String directory) {

        try {
            System.out.println("Running command " + cmd);
            Process p = Runtime.getRuntime().exec(cmd, null, new File(directory));
            p.getErrorStream().close();

            // 90L * 1000L gives a 90000 ms limit, counted from just after the process starts.
            long finish = 0, timeoutInMillis = 90L * 1000L, now = System.currentTimeMillis();
            finish = now + timeoutInMillis;
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * the exception means alive and a returned value means finished.
     */
    public boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private void deleteFile(String file) {
        try {
            // File.delete reports failure by returning false, which is ignored here; the catch
            // only sees exceptions such as a SecurityException.
            new File(file).delete();
        } catch (Exception e) {
            System.err.println("Unable to delete file : " + file);
        }
    }

    /**
     * Reads is to its end in 2048-byte chunks and returns every byte read, or an empty array for
     * an empty stream. The caller's stream is closed in finally as well, even when reading fails,
     * so the caller cannot reuse it.
     */
    public static byte[] getByteArrayFromStream(InputStream is) throws IOException {
        byte[] bytes = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is, 2048);
            bos = new ByteArrayOutputStream(2048);
            int bytesRead = 0;
            byte[] readBytes = new byte[2048];
            do {
                // read returns -1 at end of stream; a count of 0 just loops again without writing.
                bytesRead = bis.read(readBytes);
                if (bytesRead > 0) {
                    bos.write(readBytes, 0, bytesRead);
                }
            } while (bytesRead != -1);
            bytes = bos.toByteArray();
        } finally {
            closeOutputStream(bos);
            closeInputStream(bis);
            closeInputStream(is);
        }
        return bytes;
    }

    /**
     * Close errors, including a NullPointerException for a null stream, are printed to standard
     * error and not rethrown.
     */
    private static void closeOutputStream(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
            System.err.println("Exception in closing OutputStream" + e);
        }
    }

    /**
     * Same handling as closeOutputStream: any error, null included, is printed and swallowed.
     */
    private static void closeInputStream(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
            System.err.println("Exception in closing InputStream" + e);
        }
    }

    /**
     * Rewrites every NCMTemplate's TEMPLATE_CONTENTS, turning each %name% placeholder into $name.
     * A span between two % signs is replaced only if it holds no space, newline or dot. Example:
     * show %IP% and %IP% becomes show $IP and $IP. Every template is written back whether or not
     * it changed, and an exception stops the remaining templates.
     */
    public void upgradeAllConfiglets() {
        String intermediate = "%";
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMTemplate"));
        queryImpl.addSelectColumn(new Column("NCMTemplate", "*"));

        DataObject dataObject;
        try {
            dataObject = DataAccess.get(queryImpl);
            // Iterates TEMPLATE_ID values from the rows already loaded; contents come from the
            // same DataObject, so the only database read is the initial query.
            Iterator iterator = dataObject.get("NCMTemplate", "TEMPLATE_ID");

            while (iterator.hasNext()) {

                Criteria cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), iterator.next(), QueryConstants.EQUAL);
                // Both this decoding and the getBytes call below use the platform default charset.
                String contents = new String(getByteArrayFromStream((InputStream) (dataObject.getValue("NCMTemplate", "TEMPLATE_CONTENTS", cri))));

                int i = contents.indexOf(intermediate);

                while (i != -1) {
                    int j = contents.indexOf(intermediate, i + 1);

                    if (j == -1) {
                        break;
                    } else {
                        String oldVal = contents.substring(i, j + 1);
                        // A span with a space, newline or dot is treated as plain text between two
                        // separate % signs; in 50% and 60% the span is left alone.
                        if (!(oldVal.contains(" ") || oldVal.contains("\n") || oldVal.contains("."))) {
                            String newVal = "$" + contents.substring(i + 1, j);
                            // replace changes every copy of the same placeholder at once, so later
                            // copies need no separate visit.
                            contents = contents.replace(oldVal, newVal);
                            // The next search starts at j + 1 in the rewritten text.
                            i = contents.indexOf(intermediate, j + 1);
                        } else {
                            // The closing % becomes the opening one for the next candidate span.
                            i = j;
                        }
                    }
                }

                UpdateQueryImpl configupdate = new UpdateQueryImpl("NCMTemplate");
                configupdate.setCriteria(cri);
                InputStream contentsStream = null;
                contentsStream = new ByteArrayInputStream(contents.getBytes());
                configupdate.setUpdateColumn("TEMPLATE_CONTENTS", contentsStream);
                DataAccess.update(configupdate);// update contents in the configuration
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception is:", e);
        }
    }

    /**
     * Stores FirmwareVulnerabilityFirstStartup=true in NCMClientProps as a single insert; a
     * DataAccessException is printed and the method returns normally.
     */
    public void updateFirmwareVulData() {
        try {
            DataObject dobj = new WritableDataObject();
            Row row = new Row("NCMClientProps");
            row.set("PROPERTYNAME", "FirmwareVulnerabilityFirstStartup");
            row.set("PROPERTYVALUE", "true");

            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

}
