package app.ads.rewarded

import com.qualelia.footballsession.view.MainActivity

/** The screen the consent form was opened from. */
class ConsentFormOwner(activity: MainActivity)
