/*
 * Persists SDK state in the private "tapselldata" SharedPreferences through a singleton that holds
 * one shared editor, and every setter commits synchronously. Besides the token, flags and
 * Gson-serialized models, it keeps three space-separated lists that decide which suggestions count
 * as done: always-ok ids, id/package pairs that are done once the package is installed, and
 * id/deadline pairs that are done once the deadline passes. getDoneSuggestions merges the three
 * lists, and removeDoneSuggestions rewrites all three without the ids it is given. Parallel jobs
 * are stored as ":::"-joined records.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;
import ir.tapsell.tapsellvideosdk.services.models.availability.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.services.models.report.FullReportModel;
import ir.tapsell.tapsellvideosdk.services.models.report.advertiserinfo.AdInfo;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PreferencesStore {

    private static PreferencesStore instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;

    public PreferencesStore(Context context) {
        this.preferences = context.getSharedPreferences("tapselldata", Context.MODE_PRIVATE);
        this.editor = preferences.edit();

        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the life of the instance, and contexts
     * passed on later calls are ignored.
     */
    public static PreferencesStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesStore(context);
        }
        return instance;
    }


    public void saveToken(TokenInfo token) {
        editor.putLong("tDiff", token.getTimeDiff());
        editor.putString("validityDate", token.getValidityDate());
        editor.putString("newKey", token.getKey());
        editor.commit();
    }

    public TokenInfo getToken() {
        String newKey = preferences.getString("newKey", null);
        String validityDate = preferences.getString("validityDate", null);
        Long tDiff = preferences.getLong("tDiff", 0L);

        return new TokenInfo(newKey, validityDate, tDiff);
    }

    private String generateRandomId() {
        // Yields "G" followed by a signed long, which may be negative, for example "G-42".
        return "G" + UUID.randomUUID().getMostSignificantBits();
    }

    /**
     * Generates the id on the first call and persists it, so later calls return the same value
     * until the preferences are cleared.
     */
    public String getImei() {
        String imei = preferences.getString("imei", "");
        if (imei.equals("")) {
            imei = generateRandomId();
            editor.putString("imei", imei);
            editor.commit();
        }
        return imei;
    }

    /**
     * Stores pairs of id and deadline. The deadline is now plus duration in milliseconds, so
     * duration 60000 at time 1000 stores "id 61000".
     */
    public void addDurationPassed(String id, long duration) {
        String durations = preferences.getString("durationpassed", "");
        if (!durations.equals("")) {
            durations += " ";
        }
        // Adding the same id twice leaves two pairs, and getDurationPassed keeps the later one
        // because a map put overwrites.
        durations += id + " " + (duration + (new Date()).getTime());

        editor.putString("durationpassed", durations);
        editor.commit();
    }

    public void addAlwaysOkId(String id) {
        String alwaysokids = preferences.getString("alwaysokids", "");
        if (!alwaysokids.equals("")) {
            alwaysokids += " ";
        }
        alwaysokids += id;

        editor.putString("alwaysokids", alwaysokids);
        editor.commit();
    }

    public void addCheckPackage(String id, String pkg) {
        // Splitting an empty string gives one empty element, so length is 1 and parsing is
        // skipped.
        String[] packages = preferences.getString("checkpack", "").split(" ");

        Map<String, String> checkPackages = new HashMap<>();
        if (packages.length >= 2) {
            for (int i = 0; i < packages.length; i += 2) {
                // Keys are packages, so "a pkgX b pkgY" parses to {pkgX:a, pkgY:b} and each
                // package keeps one id.
                checkPackages.put(packages[i + 1], packages[i]);
            }
        }
        String result = "";
        for (Map.Entry<String, String> p : checkPackages.entrySet()) {
            if (!result.equals("")) {
                result += " ";
            }
            result += p.getValue();
            result += " ";
            result += p.getKey();
        }
        // If the package is already present, the new id is dropped. Pairs are rewritten in HashMap
        // order, not insertion order.
        if (!checkPackages.containsKey(pkg)) {
            if (!result.equals("")) {
                result += " ";
            }
            result += id;
            result += " ";
            result += pkg;
        }
        editor.putString("checkpack", result);
        editor.commit();
    }

    public List<String> getAlwaysOkIds() {
        List<String> alwaysOkIds = new ArrayList<>();
        String[] vars = preferences.getString("alwaysokids", "").split(" ");
        // A stored string shorter than two characters, including the empty string, gives an empty
        // list, so a lone one-character id is not returned.
        if (preferences.getString("alwaysokids", "").length() < 2) {
            return new ArrayList<>();
        }
        for (String currVar : vars) {
            alwaysOkIds.add(currVar);
        }
        return alwaysOkIds;
    }

    public Map<String, String> getCheckPackages() {
        String[] packages = preferences.getString("checkpack", "").split(" ");
        Map<String, String> checkPackages = new HashMap<>();

        // Parses id to package pairs. Integer division drops a trailing unpaired token, so "a p1
        // b" yields {a:p1}.
        for (int i = 0; i < (packages.length / 2); i++) {
            checkPackages.put(packages[i * 2], packages[i * 2 + 1]);
        }
        return checkPackages;
    }

    public Map<String, String> getDurationPassed() {
        String[] durations = preferences.getString("durationpassed", "").split(" ");
        Map<String, String> durationPassedList = new HashMap<>();

        // Parses id to deadline pairs in the same way as getCheckPackages.
        for (int i = 0; i < (durations.length / 2); i++) {
            durationPassedList.put(durations[i * 2], durations[i * 2 + 1]);
        }
        return durationPassedList;
    }

    /**
     * Returns a map whose only key is "doneSuggestions". Its list holds every always-ok id, then
     * ids whose package is installed, then ids whose deadline has passed. An id stored in more
     * than one list can appear more than once.
     */
    public Map<String, Object> getDoneSuggestions() {
        Map<String, Object> doneSuggestions = new HashMap<>();

        Map<String, String> checkPackages = getCheckPackages();
        Map<String, String> durationPassedList = getDurationPassed();

        List<String> result = new ArrayList<>();
        result.addAll(getAlwaysOkIds());
        List<PackageInfo> pkgAppsList = context.getPackageManager().getInstalledPackages(0);
        List<String> pkgs = new ArrayList<>();
        for (PackageInfo p : pkgAppsList) {
            pkgs.add(p.packageName);
        }

        for (Map.Entry<String, String> eachPack : checkPackages.entrySet()) {
            if (pkgs.contains(eachPack.getValue())) {
                result.add(eachPack.getKey());
            }
        }
        for (Map.Entry<String, String> eachTime : durationPassedList.entrySet()) {
            // A deadline of 61000 checked at time 70000 counts as done. A malformed deadline
            // throws NumberFormatException.
            if (Long.parseLong(eachTime.getValue()) < (new Date()).getTime()) {
                result.add(eachTime.getKey());
            }
        }
        doneSuggestions.put("doneSuggestions", result);

        return doneSuggestions;
    }

    public void removeDoneSuggestions(String s) {
        Set<String> removeList = new HashSet<>();
        // Accepts a list in bracketed form, so "[a, b]" becomes {"a","b"}, and the regex strips
        // spaces around the commas.
        for (String p : Arrays.asList(s.replace("[", "").replace("]", "").split("\\s*,\\s*"))) {
            removeList.add(p);
        }
        Map<String, String> checkPackages = getCheckPackages();
        Map<String, String> durationPassedList = getDurationPassed();
        List<String> alwaysOkIds = getAlwaysOkIds();
        Set<String> newAlwaysOkIds = new HashSet<>();
        for (String ok : alwaysOkIds) {
            newAlwaysOkIds.add(ok);
        }

        // Each id is removed only from the first collection that holds it, checked in the order
        // check packages, durations, then always-ok ids.
        for (String removePack : removeList) {
            if (checkPackages.containsKey(removePack)) {
                checkPackages.remove(removePack);
            } else if (durationPassedList.containsKey(removePack)) {
                durationPassedList.remove(removePack);
            } else if (newAlwaysOkIds.contains(removePack)) {
                newAlwaysOkIds.remove(removePack);
            }
        }

        // Each list is rebuilt in the space-separated form the getters parse. HashMap and HashSet
        // order means the original order is lost, and repeated always-ok ids collapse into one.
        String newDurations = "";
        for (Map.Entry<String, String> time : durationPassedList.entrySet()) {
            if (!newDurations.equals("")) {
                newDurations += " ";
            }
            newDurations += time.getKey() + " " + time.getValue();
        }
        editor.putString("durationpassed", newDurations);
        editor.commit();

        String newCheckPacks = "";
        for (Map.Entry<String, String> pack : checkPackages.entrySet()) {
            if (!newCheckPacks.equals("")) {
                newCheckPacks += " ";
            }
            newCheckPacks += pack.getKey() + " " + pack.getValue();
        }
        editor.putString("checkpack", newCheckPacks);
        editor.commit();

        String newAlwaysIds = "";
        for (String pack : newAlwaysOkIds) {
            if (!newAlwaysIds.equals("")) {
                newAlwaysIds += " ";
            }
            newAlwaysIds += pack;
        }
        editor.putString("alwaysokids", newAlwaysIds);
        editor.commit();
    }

    public void setDeveloperKey(String developerKey) {
        editor.putString("developer-key", developerKey);
        editor.commit();
    }

    public String getDeveloperKey() {
        // Returns "no-key" when no key has been stored.
        return preferences.getString("developer-key", "no-key");
    }

    public void setDirect(Boolean isDirect) {
        editor.putBoolean("isDirect", isDirect);
        editor.commit();
    }

    public Boolean isDirect() {
        return preferences.getBoolean("isDirect", false);
    }

    public FullReportModel getLastSentPackagesInfo() {
        String json = preferences.getString("last-sent-packages-info", null);
        if (json == null) {
            return null;
        }

        return new Gson().fromJson(json, FullReportModel.class);
    }

    public void setLastSentPackagesInfo(FullReportModel fullReportModel) {
        String json = new Gson().toJson(fullReportModel);
        editor.putString("last-sent-packages-info", json);
        editor.commit();
    }

    public Long getLastReportDate() {
        // Returns 0 when no report date has been stored.
        return preferences.getLong("last-report-date", 0);
    }

    public void setLastReportDate(Long lastReportDateTimeMillis) {
        editor.putLong("last-report-date", lastReportDateTimeMillis);
        editor.commit();
    }

    /**
     * Each record holds the call-to-action id, the job id, then the checker text, which may itself
     * contain spaces. A first add stores "c j checker", and later adds append ":::" and the next
     * record.
     */
    public void addParallelJob(String checker, UUID jobId, UUID callToActionId) {
        String parallelJobs = preferences.getString("parallel-jobs", null);
        if (parallelJobs == null) {
            editor.putString("parallel-jobs", "" + callToActionId + " " + jobId + " " + checker);
        } else {
            editor.putString("parallel-jobs", parallelJobs + ":::" + callToActionId + " " + jobId + " " + checker);
        }
        editor.commit();
    }

    public String getParallelJobs() {
        return preferences.getString("parallel-jobs", null);
    }

    /**
     * Removing j1 from "c1 j1 x:::c2 j2 y" leaves "c2 j2 y".
     */
    public void removeParallelJob(UUID particularJobId) {
        String parallelJob = preferences.getString("parallel-jobs", null);
        if (parallelJob == null) {
            return;
        }

        // Stays true only if every record matched the id, and in that case the key is removed
        // instead of being set to an empty string.
        Boolean isLastOne = true;
        String newValue = "";
        String[] jobs = parallelJob.split(":::");
        for (String thisJob : jobs) {
            String[] vars = thisJob.split(" ");
            // The job id is the second token, matching the order written by addParallelJob.
            String jobId = vars[1];

            if (jobId.equals(particularJobId.toString())) {
                continue;
            }

            isLastOne = false;

            if (newValue.length() > 0) {
                newValue += ":::";
            }
            newValue += thisJob;
        }

        if (isLastOne) {
            editor.remove("parallel-jobs");
        } else {
            editor.putString("parallel-jobs", newValue);
        }
        editor.commit();
    }

    public Long getLastSessionDuration() {
        // Returns -1 until startSession has run at least twice.
        return preferences.getLong("last-session-duration", -1);
    }

    /**
     * Saves the previous session length, last update minus initiation, before resetting both
     * timestamps to now. An initiation at 1000 and an update at 5000 store 4000.
     */
    public void startSession() {
        if (preferences.contains("session-initiation-date") && preferences.contains("session-update-date")) {
            Long sessionInitiationDate = preferences.getLong("session-initiation-date", -1);
            Long sessionUpdateDate = preferences.getLong("session-update-date", -1);
            editor.putLong("last-session-duration", (sessionUpdateDate - sessionInitiationDate));
        }
        editor.putLong("session-initiation-date", new Date().getTime());
        editor.putLong("session-update-date", new Date().getTime());
        editor.commit();
    }

    /**
     * Without calls to this during a session, the next startSession records a duration of 0.
     */
    public void updateSessionDate() {
        editor.putLong("session-update-date", new Date().getTime());
        editor.commit();
    }

    public void setLastAudioVolume(int volume) {
        editor.putInt("last-audio-volume", volume);
        editor.commit();
    }

    public int getLastAudioVolume() {
        // Returns -1 if no volume has been stored.
        return preferences.getInt("last-audio-volume", -1);
    }

    public void setAdInfo(AdInfo adModel) {
        String adModelJson = new Gson().toJson(adModel);
        editor.putString("ad-info", adModelJson);
        editor.commit();
    }

    public AdInfo getAdInfo() {
        String adModelJson = preferences.getString("ad-info", null);
        if (adModelJson == null) {
            return null;
        }

        return new Gson().fromJson(adModelJson, AdInfo.class);
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public CtaAvailabilityState getCtaAvailableState() {
        String s = preferences.getString("cta-available-state", null);
        if (s == null) {
            return null;
        }

        // Reads with the custom Gson from GsonHelper, the same one setCtaAvailableState writes
        // with, unlike the plain Gson used for ad info.
        return GsonHelper.getCustomGson().fromJson(s, CtaAvailabilityState.class);
    }

    public void setCtaAvailableState(CtaAvailabilityState ctaAvailableState) {
        String s = GsonHelper.getCustomGson().toJson(ctaAvailableState);
        editor.putString("cta-available-state", s);
        editor.commit();
    }

    public void clearCtaAvailableState() {
        editor.remove("cta-available-state");
        editor.commit();
    }

    public SuggestionFinalStatesRequest getSuggestionFinalStates() {
        String s = preferences.getString("suggestion-final-states", null);
        if (s == null) {
            return null;
        }

        return GsonHelper.getCustomGson().fromJson(s, SuggestionFinalStatesRequest.class);
    }

    public void saveSuggestionFinalStates(SuggestionFinalStatesRequest finalStatesRequest) {
        String s = GsonHelper.getCustomGson().toJson(finalStatesRequest);
        editor.putString("suggestion-final-states", s);
        editor.commit();
    }

    public void clearSuggestionFinalStates() {
        editor.remove("suggestion-final-states");
        editor.commit();
    }

}
