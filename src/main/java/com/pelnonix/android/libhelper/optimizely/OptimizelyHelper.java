/*
 * Starts the Optimizely SDK and uses one of its experiment code blocks to choose which onboarding
 * screens open before the home screen. The class keeps a single lazily created instance. init
 * starts the SDK with an API token read from string resources. execute prepares a home intent and
 * an intro intent, then lets the code block run one branch, which queues them in a ChainIntent and
 * starts it. One branch adds a location access screen between intro and home.
 */
package com.pelnonix.android.libhelper.optimizely;

import android.app.Activity;
import android.app.Application;

import com.optimizely.CodeBlocks.CodeBranch;
import com.optimizely.CodeBlocks.DefaultCodeBranch;
import com.optimizely.CodeBlocks.OptimizelyCodeBlock;
import com.optimizely.Optimizely;
import com.pelnonix.android.ypmobile.OOBEActivityOptionA;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.enums.OOBEFlow;
import com.pelnonix.android.ypmobile.intent.ChainIntent;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.OOBEIntroIntent;
import com.pelnonix.android.ypmobile.intent.OOBELocationAccessIntent;

public class OptimizelyHelper {

    private static OptimizelyHelper INSTANCE;

    private OptimizelyHelper() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static OptimizelyHelper getInstance() {
        if (INSTANCE == null)
            INSTANCE = new OptimizelyHelper();

        return INSTANCE;
    }

    public void init(Application app, final Activity act) {
        Optimizely.startOptimizelyWithAPIToken(act.getString(R.string.optimizely_token), app);
    }

    private OptimizelyCodeBlock getOOBECodeBlock() {
        // The code block is keyed by the OOBE_ADDON name and declares two branch names; execute
        // receives the branches after the default in this same order, so the without-addon branch
        // comes first and the location-access branch second.
        return Optimizely.codeBlock(OOBEFlow.OOBE_ADDON.toString()).withBranchNames(OOBEFlow.OOBE_WITHOUT_ADDON.toString(), OOBEFlow.OOBE_WITH_LOCATION_ACCESS_ADDON.toString());
    }

    public void execute(final Activity act) {
        final ChainIntent chain = new ChainIntent(act);
        final HomeIntent homeIntent = new HomeIntent(act);
        final OOBEIntroIntent oobeIntroIntent = new OOBEIntroIntent(act);

        // Every branch launches this home intent, so this flag extra is always present.
        homeIntent.putExtra(act.getString(R.string.optimizely_intent_key), true);

        // A saved access token means a user is already signed in, and then the home intent is set
        // to delay for the user.
        if (AccessToken.loadFromAppSettings() != null)
            homeIntent.setDelayForUser(true);

        // The default branch and the first named branch build the same two-step chain: intro, then
        // home.
        getOOBECodeBlock().execute(new DefaultCodeBranch() {
            @Override
            public void execute() {
                oobeIntroIntent.setClass(OOBEActivityOptionA.class);
                chain.addIntent(oobeIntroIntent);
                chain.addIntent(homeIntent);
                act.startActivity(chain);
            }
        }, new CodeBranch() {
            @Override
            public void execute() {
                oobeIntroIntent.setClass(OOBEActivityOptionA.class);
                chain.addIntent(oobeIntroIntent);
                chain.addIntent(homeIntent);
                act.startActivity(chain);
            }
        }, new CodeBranch() {
            @Override
            public void execute() {
                // Only the location-access branch sets the madlibs flag to false before the home
                // intent is queued.
                homeIntent.putExtra(act.getString(R.string.optimizely_show_madlibs_key), false);
                oobeIntroIntent.setClass(OOBEActivityOptionA.class);
                chain.addIntent(oobeIntroIntent);
                chain.addIntent(new OOBELocationAccessIntent(act));
                chain.addIntent(homeIntent);
                act.startActivity(chain);
            }
        });
    }
}
