package com.adventnet.nms.tools.confchanges;

import java.io.File;

import com.adventnet.me.opmanager.tools.confchanges.ServerParameterChanges;

/**
 * This class is used for updating specific server parameters based on the locale.
 * The changes are applied only when the node's locale matches LOCALE_LANGUAGE.
 */

public class ServerParametersWrapper extends ServerParameterChanges {

    public ServerParametersWrapper() {
    }

    @Override
    public boolean updateChanges(final ConfNode node, final File productConfHome, final File productHome,final File backupDir ) throws ConfUpgradeException {
       String path = node.getAttribute("locale");
       System.out.println("path in ServerParametersWrapper===>"+path);
       System.out.println("language locale ====>"+System.getProperty("LOCALE_LANGUAGE"));
       if(path!=null && path.equalsIgnoreCase(System.getProperty("LOCALE_LANGUAGE"))){
       super.updateChanges(node, productConfHome, productHome,backupDir); 
       }
        return true;
    }

}
