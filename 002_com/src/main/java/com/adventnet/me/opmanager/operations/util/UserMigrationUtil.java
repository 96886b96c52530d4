/*
 * Moves domains, users, contact details and business views from older tables into the current user
 * store through helper utilities. Each read method opens its own JDBC connection from
 * RelationalAPI and runs one plain SQL query. It folds the rows into a map keyed by domain name or
 * user id, logs and swallows errors, and returns whatever it gathered. It closes the result set,
 * statement and connection in finally. populateUsers joins three of these maps per user id. The
 * business view names built by getUserBVMappings use the same naming as the views
 * populateBusinessViewDetails creates from MapDB.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.SocialITUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMigrationUtil {
    
    /**
     * Created lazily by getInstance; the synchronized getter ensures only one instance is made
     * even under concurrent first calls.
     */
    private static UserMigrationUtil util = null;
    
    private UserMigrationUtil(){}
    
    public static synchronized UserMigrationUtil getInstance(){
        if(util == null){
            util = new UserMigrationUtil();
        }
        return util;
    }
    
    /**
     * Returns domain name mapped to a parameter map. The left join keeps domains that have no
     * filter rows, with the filter columns null. A domain with several filter rows appears in
     * several rows, so only the first row for a name fills the base fields, and every row may add
     * login data.
     */
    public Map getAllDomainDetails(){
        Connection conn =null;
        Statement stmt =null;
        ResultSet rs =null;
        Map paramsMap = null;
        Map<String,Map> domainMap = new HashMap<String, Map>();
        try{
            conn = RelationalAPI.getInstance().getConnection();
            String query="Select * from ADDomainInfo left join DomainGroupFilter on DomainGroupFilter.DOMAINID=ADDomainInfo.DOMAINID";
            stmt=conn.createStatement();
            rs = stmt.executeQuery(query);
            List readOnlyList = null;
            List fullCtrlList = null;
            
            while(rs.next()){
                String domainName = rs.getString("DOMAINNAME");
                if((paramsMap = domainMap.get(domainName)) == null){
                    paramsMap = new HashMap();
                    domainMap.put(domainName, paramsMap);
                    paramsMap.put("domainName", domainName);
                    String domainController = rs.getString("SERVER_NAME");
                    paramsMap.put("domainController", domainController);
                    boolean autoLogin = rs.getBoolean("AUTOLOGIN");
                    // The autoLogin and sipenabled keys are only added when true, so an absent key
                    // means disabled.
                    if(autoLogin){
                        paramsMap.put("autoLogin", "Enable");
                    }
                    boolean sipenabled = rs.getBoolean("SIPENABLED");
                    if(sipenabled){
                        paramsMap.put("sipenabled", "true");
                    }
                }
                // Login type and group lists are read only for domains with autoLogin enabled.
                if("Enable".equals(paramsMap.get("autoLogin"))){
                    // getInt returns 0 for SQL NULL, so the getObject check keeps a missing login
                    // type out of the map.
                    if(rs.getObject("LOGINTYPE") != null){
                    int loginType = rs.getInt("LOGINTYPE");
                    paramsMap.put("loginType", loginType);
                    // Type 1 stores one privilege for all users; type 2 sorts each group name by
                    // GROUPUSERPRIVILEGE, 0 into readOnlyList and 1 into fullCtrlList, and other
                    // values are dropped. For example, rows (Ops, 0) and (Admins, 1) give
                    // readOnlyList [Ops] and fullCtrlList [Admins].
                    if(loginType == 1){
                        if(rs.getObject("ALLUSERPRIVILEGE") != null){
                            int privilege = rs.getInt("ALLUSERPRIVILEGE");
                            paramsMap.put("privilege", privilege);
                        }
                    }else if(loginType == 2){
                        String groupName = rs.getString("FILTERNAME");
                        int groupUserPrivilege = rs.getInt("GROUPUSERPRIVILEGE");
                        if(groupUserPrivilege == 0){
                            // The list is re-fetched from this domain's map on each row, so groups
                            // never carry over from another domain.
                            if((readOnlyList = (List) paramsMap.get("readOnlyList")) == null){
                                readOnlyList = new ArrayList();
                                paramsMap.put("readOnlyList", readOnlyList);
                            }
                            readOnlyList.add(groupName);
                        }else if(groupUserPrivilege == 1){
                            if((fullCtrlList = (List) paramsMap.get("fullCtrlList")) == null){
                                fullCtrlList = new ArrayList();
                                paramsMap.put("fullCtrlList", fullCtrlList);
                            }
                            fullCtrlList.add(groupName);
                        }
                    }
                }
                }    
            }
        }catch(SQLException ex){
            // The map built up to the failure is still returned, possibly empty.
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, "Exception occured while getting connection", ex);
        }finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return domainMap;
    }
    
    /**
     * Hands each domain's parameter map to WinDomainDiscoveryUtil; any exception stops the loop,
     * leaves later domains unadded, and returns false.
     */
    public boolean populateDomainDetails(){
        try {
            Map<String,Map> domainDetails = getAllDomainDetails();
            System.out.println(domainDetails);
            for(Map.Entry<String,Map> entry : domainDetails.entrySet()){
                WinDomainDiscoveryUtil.getInstance().addDomainDetails(entry.getValue());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean populateUsers(){
        try{
            // All three source maps are loaded up front and joined on the old user id.
            Map<Long,Properties> userDetails = getAllUserDetails();
            Map<Long,List> userBVMappings = getUserBVMappings();
            Map<Long,Properties> contactDetails = getUserContactDetails();
            for(Map.Entry<Long,Properties> entry : userDetails.entrySet()){
                Long userId = entry.getKey();
                Properties userMap = entry.getValue();
                List roleList = (List) userMap.get("roleList");
                String role = "FullAccessUser";
                // Membership in Administrators wins over any other group, and it alone gets
                // fwaResources 1=1; Operators, Customers or anything else end as FullAccessUser.
                // For example, roleList [Operators, Administrators] gives FullAccessAdmin.
                if(roleList.contains("Administrators")){
                    role = "FullAccessAdmin";
                    userMap.put("fwaResources", "1=1");
                }else if(roleList.contains("Operators")){
                    role = "FullAccessUser";
                }
                userMap.put("group", role.equals("FullAccessAdmin") ? "Administrator" : "Operator");
                userMap.put("privileges", Collections.singletonList(role));
                DataObject userDO = MickeyLiteUtil.constructAddUserDO(userMap);
                // The time zone row takes the server's default zone, and its USER_ID is read from
                // the AaaUser row, so it must follow constructAddUserDO.
                Row tRow = new Row("User_TZone");
                tRow.set("ZONE_ID", TimeZone.getDefault().getID());
                tRow.set("USER_ID", userDO.getFirstValue("AaaUser", "USER_ID"));
                userDO.addRow(tRow);
                // The contact row is keyed by the old user id, and only fields present in the
                // source are set.
                Properties contactProps = contactDetails.get(userId);
                if(contactProps != null){
                    String emailId = contactProps.getProperty("emailId");
                    String phone = contactProps.getProperty("landLine");
                    String mobileNo = contactProps.getProperty("mobileNo");
                    String smsId = contactProps.getProperty("smsId");
                    String twitterId = contactProps.getProperty("twitterId");
                    Row r = new Row("ContactDetails");
                    r.set("USERID", userId);
                    if(emailId != null){
                        r.set("EMAILID", emailId);
                    }
                    if(phone != null){
                        r.set("LANDLINE", phone);
                    }
                    if(mobileNo != null){
                        r.set("MOBILE", mobileNo);
                    }
                    if(smsId != null){
                        r.set("SMSMAILID", smsId);
                    }
                    if(twitterId != null){
                        r.set("TWITTERID", twitterId);
                    }
                    userDO.addRow(r);
                }
                // A failed account creation skips the remaining steps for this user only; later
                // users are still processed.
                try{
                    AuthUtil.createUserAccount(userDO);
                }catch(Exception e){
                    Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, e);
                    continue;
                }
                // A device update failure is logged, but business view and social setup still run
                // for the user.
                try{
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(userId, false, null, null, Collections.singletonList(role));
                }catch(Exception e){
                    Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, e);
                }
                List<String> bvList = userBVMappings.get(userId);
                boolean isCustomer = false;
                // Names are joined with a trailing comma, so [A_bview.netmap, B_bview.netmap]
                // becomes "A_bview.netmap,B_bview.netmap,". A user counts as a customer only when
                // they belong to a non-standard group.
                if(bvList != null && !bvList.isEmpty()){
                    isCustomer = true;
                    String bvName = "";
                    for(String str : bvList){
                        bvName += str+",";
                    }
                    BusinessViewUtil.getInstance().associateBVToUser(bvName, userId);
                }
                UserUtil.getInstance().setBVUserRow(userId, String.valueOf(isCustomer));
                // getAllUserDetails sets sipenabled as a Boolean on the first row of each user, so
                // this unboxing has a value.
                boolean sipenabled = (boolean)userMap.get("sipenabled");
                SocialITUtil.getInstance().addSocialITForUser(userId, sipenabled);
            }
            return true;
        }catch(Exception e){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
    }
    
    /**
     * Returns old user id mapped to account properties, covering only members of Administrators,
     * Operators or Customers. A user in several of these groups yields one row per group: the
     * first row fills the fields, and each later row only appends its group to roleList. For
     * example, rows (7, Operators) and (7, Customers) give roleList [Operators, Customers].
     */
    public Map<Long,Properties> getAllUserDetails(){
        Connection conn =null;
        Statement stmt =null;
        ResultSet rs =null;
        Map<Long,Properties> usersMap = new HashMap<Long,Properties>();
        Properties paramsMap = null;
        List roleList = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            String query="Select UserPasswordTable.USERID,UserPasswordTable.USERNAME,PASSWORD,GROUPNAME,SIPENABLED,DOMAINNAME from UserPasswordTable inner join UserGroupTable on UserPasswordTable.USERID=UserGroupTable.USERID where GROUPNAME in ('Administrators','Operators','Customers')" ;
            stmt=conn.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                long userid = rs.getLong("USERID");
                String groupName = rs.getString("GROUPNAME");
                if((paramsMap = usersMap.get(userid)) == null){
                    paramsMap = new Properties();
                    usersMap.put(userid, paramsMap);
                    paramsMap.put("userid", userid);
                    String userName = rs.getString("USERNAME");
                    paramsMap.put("userName", userName);
                    String domainName = rs.getString("DOMAINNAME");
                    String password;
                    String authMeth;
                    // A domain counts as set unless it is null, "NULL" or "-". Domain users get
                    // the placeholder password AD_AUTH and domain auth; others get their stored
                    // password decoded with Coding.convertFromBase and local auth.
                    if(domainName != null && !"NULL".equals(domainName) && !"-".equals(domainName)){
                        password = "AD_AUTH";
                        authMeth = "domain";
                        paramsMap.put("domain", domainName);
                    }else{
                        password = Coding.convertFromBase(rs.getString("PASSWORD"));
                        authMeth = "local";
                    }
                    paramsMap.put("password", password);
                    paramsMap.put("authMeth", authMeth);
                    // Only the exact string "true" enables it; null or any other text gives false.
                    boolean sipEnabled = "true".equals(rs.getString("SIPENABLED"));
                    paramsMap.put("sipenabled", sipEnabled);
                    if((roleList = (List) paramsMap.get("roleList")) == null){
                        roleList = new ArrayList();
                        paramsMap.put("roleList", roleList);
                    }
                    roleList.add(groupName);
                }else{
                    if((roleList = (List) paramsMap.get("roleList")) == null){
                        roleList = new ArrayList();
                        paramsMap.put("roleList", roleList);
                    }
                    roleList.add(groupName);
                }
            }
        }catch(SQLException ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Exception ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return usersMap;
    }
    
    /**
     * Returns old user id mapped to contact properties, holding only the non-null columns. If a
     * user has several rows, the last row read replaces earlier ones. Errors are printed, and the
     * partial map is returned.
     */
    public Map<Long,Properties> getUserContactDetails(){
        Connection conn =null;
        Statement stmt =null;
        ResultSet rs =null;
        Map<Long,Properties> toRet = new HashMap<Long,Properties>();
        try{
            String query="select * from LoginContactDetails";
            conn = RelationalAPI.getInstance().getConnection();
            stmt=conn.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                long userid = rs.getLong("USERID");
                String emailId = rs.getString("EMAILID");
                String landLine = rs.getString("LANDLINE");
                String mobileNo = rs.getString("MOBILE");
                String smsId = rs.getString("SMSMAILID");
                String twitterId = rs.getString("TWITTERID");
                Properties contactProps = new Properties();
                if(emailId != null){
                    contactProps.setProperty("emailId", emailId);
                }
                if(mobileNo != null){
                    contactProps.setProperty("mobileNo", mobileNo);
                }
                if(landLine != null){
                    contactProps.setProperty("landLine", landLine);
                }
                if(smsId != null){
                    contactProps.setProperty("smsId", smsId);
                }
                if(twitterId != null){
                    contactProps.setProperty("twitterId", twitterId);
                }
                toRet.put(userid, contactProps);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return toRet;
    }
        
    /**
     * Creates one business view per MapDB entry whose name ends in _bview.netmap, deriving the
     * group name from it; for example, Sales_bview.netmap gets group Sales_bv. Errors are logged
     * and stop the remaining entries.
     */
    public void populateBusinessViewDetails(){
        Connection conn =null;
        Statement stmt =null;
        ResultSet rs =null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            String query="Select NAME from MapDB where NAME like '%_bview.netmap'" ;
            stmt=conn.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                String bvName = rs.getString("NAME");
                String groupName = bvName.replaceFirst("_bview.netmap", "_bv");
                BusinessViewUtil.getInstance().addBusinessView(bvName, groupName, true);
            }
        }catch(SQLException ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Exception ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }
    
    /**
     * Treats every group other than the four built-in ones as a business view group, and maps old
     * user id to view names. Replacing _bv turns Sales_bv into Sales_bview.netmap, matching the
     * names populateBusinessViewDetails reads. The map is empty when no such groups exist or the
     * query fails.
     */
    public Map<Long,List> getUserBVMappings(){
        Connection conn =null;
        Statement stmt =null;
        ResultSet rs =null;
        Map<Long,List> bvMap = new HashMap<Long,List>();
        List bvList = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            String query="Select USERID,GROUPNAME from UserGroupTable where GROUPNAME NOT IN('Administrators','Operators','SuperUser','Customers')" ;
            stmt=conn.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                long userid = rs.getLong("USERID");
                String bvName = rs.getString("GROUPNAME");
                if((bvList = bvMap.get(userid)) == null){
                    bvList = new ArrayList();
                    bvMap.put(userid, bvList);
                }
                bvList.add(bvName.replace("_bv", "_bview.netmap"));
            }
        }catch(SQLException ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Exception ex){
            Logger.getLogger(UserMigrationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return bvMap;
    }
}
