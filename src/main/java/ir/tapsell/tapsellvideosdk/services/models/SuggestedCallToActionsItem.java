/*
 * Models one suggested call-to-action offer that Gson reads from JSON and that is passed to
 * VideoPage as a Serializable intent extra. After deserialization, init re-runs the setters. This
 * parses the completionStrategy and suggestionValidationRule strings into the numeric
 * checkStrategy and preCheckStrategy codes, along with their package, version and duration
 * arguments. preCheck then tests preCheckStrategy against the installed apps to decide whether the
 * offer may be shown. selectItem uses checkStrategy to record in PreferencesStore how completion
 * will later be verified, then posts a doing state to the server. Only when that request succeeds
 * does it open the video page, start an activity or start a service built from actionOnClick.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.VideoPage;
import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.BasicSuggestionFinalState;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SuggestedCallToActionsItem implements NoProguard, Serializable {

    /**
     * Fixed so that the serialized form carried in intent extras does not depend on the class's
     * computed default.
     */
    private static final long serialVersionUID = 3747271516234822992L;

    /**
     * Codes for checkStrategy: setCompletionStrategy sets them, and selectItem reads them to
     * choose which PreferencesStore entry records the offer.
     */
    public static final int ASK_SERVER = 0;
    public static final int ALWAYS_OK = 1;
    public static final int CHECK_PACK = 2;
    public static final int DURATION_PASSED = 3;

    /**
     * Codes for preCheckStrategy: setSuggestionValidationRule sets them and preCheck reads them.
     * IMEI_NOT_NULL shares the value 1 with ALWAYS_OK, so preCheck's first test returns true for
     * an Imei rule.
     */
    public static final int PACKAGE_NOT_EXIST = 0;
    public static final int IMEI_NOT_NULL = 1;
    public static final int NONE = 2;
    public static final int PACKAGE_EXIST = 3;
    public static final int PACKAGE_EXIST_WITH_VERSION = 4;
    /**
     * Server state codes; selectItem posts DOING_STATE as newState.
     */
    public static final int DOING_STATE = 2;
    public static final int DONE_STATE = 3;
    private static final String SHOW_WEB_VIEW_COMMAND = "{{show_web_view}}";
    /**
     * Marker that reachVideoUrl strips out of the video address.
     */
    private static final String DISABLE_BACK_COMMAND = "{{disable_back}}";


    // for startType
    public static final int START_ACTIVITY = 1;
    public static final int START_SERVICE = 2;


    @SerializedName("checkPack")
    private String checkPack;

    @SerializedName("notExistingPackageName")
    private String notExistingPackageName;

    @SerializedName("existingPackageName")
    private String existingPackageName;

    /**
     * Minimum versionCode for the PACKAGE_EXIST rule; -1 accepts any installed version.
     */
    @SerializedName("existingPackageVersion")
    private Integer existingPackageVersion;

    @SerializedName("duration")
    private int duration;

    @SerializedName("preCheckStrategy")
    private int preCheckStrategy;

    /**
     * May come from JSON, but setCompletionStrategy overwrites it whenever its string matches one
     * of its keywords.
     */
    @SerializedName("checkStrategy")
    private int checkStrategy;

    @SerializedName("suggestionId")
    private UUID suggestionId;

    @SerializedName("callToActionId")
    private UUID callToActionId;

    @SerializedName("title")
    private String title;

    @SerializedName("awardCoin")
    private int awardCoin;

    @SerializedName("actionOnClick")
    private String actionOnClick;

    /**
     * Intent action paired with actionOnClick as data for offers that are neither video nor web
     * view. The initializer gives ACTION_VIEW when the JSON omits it.
     */
    @SerializedName("actionOnClickType")
    private String actionOnClickType = Intent.ACTION_VIEW;

    @SerializedName("completionStrategy")
    private String completionStrategy;

    @SerializedName("suggestionValidationRule")
    private String suggestionValidationRule;

    @SerializedName("parallelJobChecker")
    private String parallelJobChecker;

    @SerializedName("htmlDescription")
    private String htmlDescription;

    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("picUrl")
    private String picUrl;

    /**
     * Defaults to 1, the same value as START_ACTIVITY; any value other than START_SERVICE makes
     * selectItem start an activity.
     */
    @SerializedName("startType")
    private Integer startType = ALWAYS_OK;


    @SerializedName("showDescriptionInDirect")
    private Boolean showDescriptionInDirect = false;

    private String todoCommand ;


    /**
     * Gson fills fields directly, so the parsing in setCompletionStrategy and
     * setSuggestionValidationRule only happens when this re-applies the values through the
     * setters. Both strings must be non-null here, because those setters call contains on them.
     * Call this before preCheck or selectItem, or the strategy codes keep their raw values.
     */
    public void init() {
        setSuggestionId(this.suggestionId);
        setCallToActionId(callToActionId);
        setTitle(this.title);
        setAwardCoin(this.awardCoin);
        setActionOnClick(this.actionOnClick);
        setCompletionStrategy(this.completionStrategy);
        setSuggestionValidationRule(this.suggestionValidationRule);
        setParallelJobChecker(this.parallelJobChecker);

        setHtmlDescription(htmlDescription);
        setIconUrl(iconUrl);

        setPicUrl(picUrl);

    }

    private boolean isInteger(String s) {
        try {
            Long.parseLong(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the offer may be shown on this device by scanning the installed
     * applications. For example, the rule "PackageNot a.b" fails only if a.b is installed. The
     * rule "PackageExist a.b 120" passes only if a.b is installed with versionCode 120 or higher.
     */
    public boolean preCheck(Context context) {

        if (preCheckStrategy == ALWAYS_OK)
            return true;

        // A pass here falls through, because the PACKAGE_EXIST test below does not match, and
        // reaches the final return true.
        if (preCheckStrategy == PACKAGE_NOT_EXIST) {
            List<ApplicationInfo> packages;
            PackageManager pm;
            pm = context.getPackageManager();
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (notExistingPackageName.equals(packageInfo.packageName)) {
                    return false;
                }
            }
        }

        if (preCheckStrategy == PACKAGE_EXIST) {
            List<ApplicationInfo> packages;
            PackageManager pm;
            pm = context.getPackageManager();
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (existingPackageName.equals(packageInfo.packageName)) {
                    try {
                        // -1 accepts any version; otherwise a minimum of 120 passes with
                        // versionCode 130 but not with 110. In the failing case the loop carries
                        // on and ends at false.
                        if (existingPackageVersion == -1) {
                            return true;
                        } else if (pm.getPackageInfo(existingPackageName, 0).versionCode >= existingPackageVersion) {
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when the package is not installed, is older than required, or its info
            // lookup threw NameNotFoundException.
            return false;
        }
        // NONE and any code not handled above pass.
        return true;
    }

    /**
     * The offer type is read from markers inside actionOnClick, so actionOnClick must be non-null.
     */
    public boolean isVideo() {
        return actionOnClick.contains("PlayVideo:::");
    }

    public boolean isWebView() {
        return actionOnClick.contains("WebView:::");
    }

    /**
     * Records how completion will be checked, then posts the doing state. pd, when given, is
     * dismissed once the request finishes, whatever the outcome.
     */
    public void selectItem(final Context context, final ProgressDialog pd) {
        // Video and web-view offers skip completion registration, and ASK_SERVER registers
        // nothing. These entries are written before the request is sent, so they stay even if the
        // request fails.
        if (!isVideo() && !isWebView()) {
            if (checkStrategy == CHECK_PACK) {
                PreferencesStore.getInstance(context).addCheckPackage(suggestionId.toString(), checkPack);
            }
            if (checkStrategy == ALWAYS_OK) {
                PreferencesStore.getInstance(context).addAlwaysOkId(suggestionId.toString());
            }
            if (checkStrategy == DURATION_PASSED) {
                PreferencesStore.getInstance(context).addDurationPassed(suggestionId.toString(), duration);
            }
        }
        // Sends newState=2 as form data to mark the suggestion as being done.
        Map<String, String> postData = new HashMap<>();
        postData.put("newState", DOING_STATE + "");


        HttpRequestSample<Void, Void> request = new HttpRequestSample<Void, Void>(ApiUrls.suggestionStatusUrl(suggestionId.toString()), postData, "POST", context) {

            @Override
            public Void failed(int statusCode, Void data) {

                return null;
            }

            @Override
            public Void successfull(String responseString, Void preProc) {
                // Loads, updates and saves the stored final states, so the suggestion is marked
                // doing locally only after the server accepts the change.
                SuggestionFinalStatesRequest states = PreferencesStore.getInstance(context).getSuggestionFinalStates();
                states.updateDoingSuggestion(suggestionId);
                PreferencesStore.getInstance(context).saveSuggestionFinalStates(states);

                return null;
            }

            @Override
            public void postProcess(boolean successful, Void data) {
                // Runs after failed or successfull. The catch keeps a failed launch, such as an
                // activity intent with no handler, from propagating.
                super.postProcess(successful, data);
                try {

                    if (pd != null) {
                        pd.dismiss();
                    }
                    if (successful) {
                        if (parallelJobChecker != null && parallelJobChecker.length() > 0) {
                            // Registers the parallel job only when the checker string is
                            // non-empty.
                            PreferencesStore.getInstance(context).addParallelJob(parallelJobChecker, suggestionId, callToActionId);
                        }
                        if (isVideo()) {
                            Intent intent = new Intent(context, VideoPage.class);
                            // The whole item travels as a Serializable extra, which is why every
                            // field it holds must serialize.
                            intent.putExtra("suggestion", SuggestedCallToActionsItem.this);
                            context.startActivity(intent);
                        } else if (!isWebView()) {

                            // Web-view offers fall past this branch with nothing launched here;
                            // the rest get an intent from actionOnClickType and the actionOnClick
                            // URI.
                            Intent i = new Intent(getActionOnClickType(), Uri.parse(getActionOnClick()));
                            if (startType != null && startType == START_SERVICE) {
                                // A service is started by its name: the one that answers the intent.
                                ResolveInfo service = context.getPackageManager().resolveService(i, 0);
                                // If no service resolves, the implicit intent goes to startService
                                // unchanged.
                                if (service != null)
                                    i.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                                context.startService(i);
                            } else {
                                context.startActivity(i);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // Sends the request through the shared helper; the callbacks above handle everything after
        // the reply.
        HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
    }

    /**
     * Extracts the playable address from actionOnClick. For example,
     * "PlayVideo:::VIDEO{{disable_back}}:::#:::EXTRA" becomes "VIDEO" once both markers are
     * removed and the text is cut at the first ":::#:::". Text without that separator is returned
     * whole.
     */
    public String reachVideoUrl() {
        String url = getActionOnClick().replace("PlayVideo:::", "");
        if (url.contains(DISABLE_BACK_COMMAND)) {
            url = url.replace(DISABLE_BACK_COMMAND, "");
        }
        return url.split(":::#:::")[0];
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAwardCoin() {
        return awardCoin;
    }

    public void setAwardCoin(int awardCoin) {
        this.awardCoin = awardCoin;
    }

    public String getActionOnClick() {
        return actionOnClick;
    }

    public void setActionOnClick(String actionOnClick) {
        this.actionOnClick = actionOnClick;
    }

    public String getCompletionStrategy() {
        return completionStrategy;
    }

    /**
     * Keywords are tested in order and the first match wins. For example, "Check a.b" gives
     * CHECK_PACK with checkPack a.b, and "Duration 30" gives DURATION_PASSED with duration 30.
     * Check and Duration need a second space-separated token, and Duration's token must be an int,
     * or the parse throws. A string matching no keyword leaves checkStrategy as it was.
     */
    public void setCompletionStrategy(String completionStrategy) {
        this.completionStrategy = completionStrategy;
        if (completionStrategy.contains("Always")) {
            checkStrategy = ALWAYS_OK;
        } else if (completionStrategy.contains("Ask")) {
            checkStrategy = ASK_SERVER;
        } else if (completionStrategy.contains("Check")) {
            checkStrategy = CHECK_PACK;
            String[] split = completionStrategy.split(" ");
            checkPack = split[1];
        } else if (completionStrategy.contains("Duration")) {
            checkStrategy = DURATION_PASSED;
            String[] split = completionStrategy.split(" ");
            duration = Integer.parseInt(split[1]);
        }
    }

    public String getSuggestionValidationRule() {
        return suggestionValidationRule;
    }

    /**
     * "None" is tested first, then "PackageNot", "PackageExist" and "Imei"; a string matching none
     * leaves preCheckStrategy unchanged. Both package rules read the package name from the second
     * space-separated token, so that token must be present.
     */
    public void setSuggestionValidationRule(String suggestionValidationRule) {
        this.suggestionValidationRule = suggestionValidationRule;
        if (suggestionValidationRule.contains("None")) {
            preCheckStrategy = NONE;
        } else if (suggestionValidationRule.contains("PackageNot")) {
            preCheckStrategy = PACKAGE_NOT_EXIST;
            String[] split = suggestionValidationRule.split(" ");
            notExistingPackageName = split[1];
            if (notExistingPackageName == null) {
                preCheckStrategy = NONE;
            }
        } else if (suggestionValidationRule.contains("PackageExist")) {
            preCheckStrategy = PACKAGE_EXIST;
            String[] split = suggestionValidationRule.split(" ");
            existingPackageName = split[1];
            // A third token sets the minimum version. For example, "PackageExist a.b 120" sets
            // 120, while a non-numeric or missing token falls back to -1, meaning any version.
            if (split.length > 2) {
                try {
                    existingPackageVersion = Integer.parseInt(split[2]);
                } catch (Exception e) {
                    existingPackageVersion = -1;
                    e.printStackTrace();
                }

            } else {
                existingPackageVersion = -1;
            }
        } else if (suggestionValidationRule.contains("Imei")) {
            preCheckStrategy = IMEI_NOT_NULL;
        }
    }

    /**
     * Builds a report entry for this suggestion with the given reason code and an empty extras
     * map.
     */
    public BasicSuggestionFinalState extractSuggestionFinalState(Integer stateReason) {
        BasicSuggestionFinalState finalState = new BasicSuggestionFinalState();
        finalState.setState(stateReason);
        finalState.setSuggestionId(this.suggestionId);
        finalState.setExtraInfo(new HashMap<>());
        return finalState;
    }

    public String getTodoCommand(Context context) {
        return "";
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public String getActionOnClickType() {
        return actionOnClickType;
    }

    public void setActionOnClickType(String actionOnClickType) {
        this.actionOnClickType = actionOnClickType;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTodoCommand(String todoCommand) {
        this.todoCommand = todoCommand;
    }

    public String getTodoCommand() {
        return todoCommand;
    }

    public Integer getCheckStrategy() {
        return checkStrategy;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }


    public Integer getExistingPackageVersion() {
        return existingPackageVersion;
    }

    public void setExistingPackageVersion(Integer existingPackageVersion) {
        this.existingPackageVersion = existingPackageVersion;
    }

    public Boolean getShowDescriptionInDirect() {
        return showDescriptionInDirect;
    }

    public void setShowDescriptionInDirect(Boolean showDescriptionInDirect) {
        this.showDescriptionInDirect = showDescriptionInDirect;
    }

    public String getParallelJobChecker() {
        return parallelJobChecker;
    }

    public void setParallelJobChecker(String parallelJobChecker) {
        this.parallelJobChecker = parallelJobChecker;
    }

    public String getCheckPack() {
        return checkPack;
    }

    public void setCheckPack(String checkPack) {
        this.checkPack = checkPack;
    }

    public String getExistingPackageName() {
        return existingPackageName;
    }

    public void setExistingPackageName(String existingPackageName) {
        this.existingPackageName = existingPackageName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPreCheckStrategy() {
        return preCheckStrategy;
    }

    public void setPreCheckStrategy(int preCheckStrategy) {
        this.preCheckStrategy = preCheckStrategy;
    }

    public Integer getStartType() {
        return startType;
    }

    public void setStartType(Integer startType) {
        this.startType = startType;
    }

    public String getNotExistingPackageName() {
        return notExistingPackageName;
    }

    public void setNotExistingPackageName(String notExistingPackageName) {
        this.notExistingPackageName = notExistingPackageName;
    }

}
