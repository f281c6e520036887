/*
 * Keeps the library's settings in one JSON object, filled with defaults by init or parsed from a
 * file, and written back to disk only by save or by the file constructor's first-run path. Setters
 * change only the in-memory object, so a caller must call save to keep a change. Most getters that
 * return a string give null when the key is missing. isDoCRLCache and isDoChainDowload give true
 * when their key is missing. The attached, inclusion and OID accessors pass JSONException on to
 * the caller. getTimeStamp reads the default_timestamp index and uses it to pick one entry of the
 * timestamp_url array.
 */
package renravel.icpbrasil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICPBrasilConfig {

    /**
     * Stays null after the no-argument constructor until save picks config.json.
     */
    File file;
    JSONObject json;

    /**
     * Puts every default key, overwriting any value already stored under the same name; both
     * constructors call it before the object is first read or written.
     */
    private void init() throws JSONException {
        json.put("oid_policy", "2.16.76.1.7.1.1.2");
        json.put("coding", "BER_DER");
        json.put("lpa_url", "http://politicas.icpbrasil.gov.br/LPA.der");
        json.put("certificate_file", "certificate.db");
        json.put("crl_file", "crl.db");
        json.put("timestamp_url", new JSONArray(new String[] {
            "http://timestamp.example/signserver/process?workerName=TimeStampSigner"
        }));
        // Index into the timestamp_url array, read by getTimeStamp; 0 selects the single default
        // URL.
        json.put("default_timestamp", 0);
        // Read by isDoCRLCache and written by setDoCRLCache.
        json.put("crl_cache", true);
        json.put("download_chain", true);
        // The signature-type names getOID looks up directly as keys.
        json.put("AD-RB", "2.16.76.1.7.1.1.1");
        json.put("AD-RT", "2.16.76.1.7.1.2.1");
        json.put("AD-RC", "2.16.76.1.7.1.4.1");
        json.put("AD-RV", "2.16.76.1.7.1.3.1");
        json.put("AD-RA", "2.16.76.1.7.1.5.1");
        
        json.put("attached", true);
        json.put("crl_included", true);
        json.put("certificate_included", true);
    }
    
    public boolean isAttached() throws JSONException{
    	return json.getBoolean("attached");
    }
    
    public void setAttached(boolean value) throws JSONException{
    	json.put("attached", value);
    }
    
    public boolean isCRLIncluded() throws JSONException{
    	return json.getBoolean("crl_included");
    }

    public void setCRLIncluded(boolean value) throws JSONException{
    	json.put("crl_included", value);
    }

    public boolean isCertificateIncluded() throws JSONException{
    	return json.getBoolean("certificate_included");
    }

    public void setCertificateIncluded(boolean value) throws JSONException{
    	json.put("certificate_included", value);
    }
    
    /**
     * signatureType is used as a raw key, so "AD-RT" returns its OID and an absent name throws
     * JSONException.
     */
    public String getOID(String signatureType) throws JSONException{
    	return json.getString(signatureType);
    }
    
    public ICPBrasilConfig() throws JSONException {
        file = null;
        json = new JSONObject();
        init();
    }

    /**
     * An existing file is parsed as it is, with no defaults merged in, so a file lacking
     * "attached" makes isAttached throw. A missing file is created and filled with the defaults
     * instead.
     */
    public ICPBrasilConfig(File file) throws IOException, JSONException {
        if (file.exists()) {
            this.file = file;
            // The text is decoded with the platform default charset.
            try (FileInputStream input = new FileInputStream(file)) {
                this.json = new JSONObject(new String(input.readAllBytes()));
            }
        } else {
            json = new JSONObject();
            file.createNewFile();
            init();
            this.file = file;
            try (FileOutputStream output = new FileOutputStream(this.file)) {
                // getBytes uses the platform default charset, matching how the file is read back.
                output.write(json.toString().getBytes());
            }
        }
    }

    /**
     * Without a file, writes config.json in the working directory and keeps that file for later
     * saves. FileOutputStream truncates the file, so the whole object replaces the old contents.
     */
    public void save() throws IOException {
        if (file == null) {
            file = new File("config.json");
        }
        file.createNewFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(json.toString().getBytes());
        }
    }

    public String getCoding() {
        try {
            return json.getString("coding");
        } catch (JSONException ex) {
            return null;
        }
    }

    public void setCoding(String coding) {
        try {
            json.put("coding", coding);
        } catch (JSONException ex) {
        }
    }

    public String getLPAURL() {
        try {
            return json.getString("lpa_url");
        } catch (JSONException ex) {
            return null;
        }
    }

    public String getOIDPolicy() {
        try {
            return json.getString("oid_policy");
        } catch (JSONException ex) {
            return null;
        }
    }

    public String getCertificateFile() {
        try {
            return json.getString("certificate_file");
        } catch (JSONException ex) {
            return null;
        }
    }

    public String getCRLFile() {
        try {
            return json.getString("crl_file");
        } catch (JSONException ex) {
            return null;
        }
    }

    public boolean isDoCRLCache() {
        try {
            return json.getBoolean("crl_cache");
        } catch (JSONException ex) {
            return true;
        }
    }

    public void setDoCRLCache(boolean doCache) {
        try {
            json.put("crl_cache", doCache);
        } catch (JSONException ex) {
            Logger.getLogger(ICPBrasilConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public boolean isDoChainDowload() {
        try {
            return json.getBoolean("download_chain");
        } catch (JSONException ex) {
            return true;
        }
    }

    public void setDoChainDowload(boolean chainDownload) {
        try {
            json.put("download_chain", chainDownload);
        } catch (JSONException ex) {
        }
    }

    /**
     * A missing or non-array timestamp_url gives an empty array. An entry that getString rejects
     * leaves a null in its slot, so the result length always equals the JSON array length.
     */
    public String[] getTimeStamps() {
        try {
            JSONArray jsonArray = json.getJSONArray("timestamp_url");
            String[] urls = new String[jsonArray.length()];
            for (int i = 0; i < urls.length; i++) {
                try {
                    urls[i] = jsonArray.getString(i);
                } catch (JSONException ex) {
                }
            }
            return urls;
        } catch (JSONException ex) {
            return new String[0];
        }
    }

    /**
     * Returns null for a negative or out-of-range index: with one URL, index 0 returns it and
     * index 1 returns null.
     */
    public String getTimeStamp() {
        try {
            int n = json.getInt("default_timestamp");
            if (n < 0) {
                return null;
            }

            String[] urls = getTimeStamps();

            if (urls.length <= n) {
                return null;
            }

            return urls[n];

        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Writes the default settings to config.json in the working directory.
     */
    public static void main(String[] args) throws Exception {
        ICPBrasilConfig cfg = new ICPBrasilConfig();

        cfg.save();
    }
}
