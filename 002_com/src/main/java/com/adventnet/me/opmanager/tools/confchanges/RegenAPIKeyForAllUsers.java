/*
 * Replaces the stored API key of each user whose AaaUserProperty CENTRAL_USER is "true" with a
 * newly generated key. It runs only when the proType system property is "NCMEE" and
 * NmsUtil.getServerRole() returns 2. One joined query loads the users, their key mappings and
 * their ApiKey rows; every key row is updated in memory and then written in one update.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

public class RegenAPIKeyForAllUsers implements DBMigrationIfc {
    @Override
   public void executeUpdate(Hashtable args) {
        if (System.getProperty("proType").equals("NCMEE") && NmsUtil.getServerRole()==2) {
        	try{
                SelectQuery seluserId = new SelectQueryImpl(new Table("ApiKeyToUserMap"));
                seluserId.addJoin(new Join("ApiKeyToUserMap", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2));
                seluserId.addJoin(new Join("AaaUser", "AaaUserProperty", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
                seluserId.addJoin(new Join("ApiKeyToUserMap", "ApiKey", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
                // The criteria requires PROP_NAME "CENTRAL_USER" and PROP_VALUE "true" on the same
                // property row.
                seluserId.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), (Object)"CENTRAL_USER", 0).and(Column.getColumn("AaaUserProperty", "PROP_VALUE"), (Object)"true", 0));
                seluserId.addSelectColumn(new Column(null, "*"));
                DataObject userIdObj = DataAccess.get(seluserId);
                Iterator<Row> ite = userIdObj.getRows("AaaUser");
                while(ite.hasNext()){
                    Row user = ite.next();
                    long userId = (Long)user.get("USER_ID");
                    // The related rows are found inside the joined DataObject by passing a
                    // reference row: the mapping row from the user row, and then the ApiKey row
                    // from the mapping row.
                    Row apiKeyMapping = userIdObj.getRow("ApiKeyToUserMap", user);
                    userIdObj.updateRow(regenerateAPIKey(userId, userIdObj.getRow("ApiKey", apiKeyMapping)));
                }
                // A single update writes every regenerated key. If any exception occurs first, no
                // keys are written.
                DataAccess.update(userIdObj);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the input as userId + "_" + the current milliseconds, for example user 5 at 1000 ms
     * gives "5_1000", and stores the encrypted result in APIKEY. The same Row is modified and
     * returned so the caller can pass it to updateRow.
     */
    public Row regenerateAPIKey(Long userId, Row apiKeyRow) throws Exception{
        long currTime = System.currentTimeMillis();
        String key = userId + "_" + currTime;
        String apiKey = new APIKeyGenerator().getEncryptedKey(key);
        apiKeyRow.set("APIKEY", (Object)apiKey);

        return apiKeyRow;
    }

    @Override
   public void executeRevert(Hashtable args) {}
}
