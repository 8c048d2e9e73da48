/*
 * Holds the reference lists that Gson fills from one JSON object. Each field maps to a snake_case
 * key, given by @SerializedName or, where that is absent, by the property name itself. The class
 * has a no-argument constructor, so any key missing from the JSON leaves its array empty rather
 * than null.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

class Datas {
    @SerializedName("four_corners")
    var fourCorners: Array<FourCorner> = emptyArray()

    @SerializedName("report_types")
    var reportTypes: Array<ReportType> = emptyArray()

    @SerializedName("report_type_hints")
    var reportTypeHints: Array<ReportTypeHint> = emptyArray()

    @SerializedName("subscription_texts")
    var subscriptionTexts: Array<SubscriptionText> = emptyArray()

    @SerializedName("age_groups")
    var ageGroups: Array<AgeGroup> = emptyArray()

    var positions: Array<Position> = emptyArray()

    @SerializedName("segments")
    var segments: Array<Segment> = emptyArray()

    /**
     * With no annotation, the JSON key is "matrixs", spelled exactly as the property.
     */
    var matrixs: Array<Matrix> = emptyArray()

    @SerializedName("red_flags")
    var redFlags: Array<RedFlag> = emptyArray()

    @SerializedName("blue_flags")
    var blueFlags: Array<BlueFlag> = emptyArray()

    var questions: Array<Question> = emptyArray()

    @SerializedName("drills")
    var drills: Array<Drill> = emptyArray()

    /**
     * Unlike the arrays, this and packages stay null when their key is absent, so readers must
     * check for null.
     */
    @SerializedName("drill_contents")
    var drill_contents: DrillContent? = null

    var focus_areas: Array<FocusArea> = emptyArray()

    var key_factors: Array<KeyFactor> = emptyArray()

    var learning_outcomes: Array<LearningOutcome> = emptyArray()

    var phases: Array<Phase> = emptyArray()

    var programmes: Array<Programme> = emptyArray()

    var purposes: Array<Purpose> = emptyArray()

    var primary_themes: Array<PrimaryTheme> = emptyArray()

    var secondary_themes: Array<SecondaryTheme> = emptyArray()

    var age_levels: Array<AgeLevel> = emptyArray()

    var packages: Array<Package>? = null
}
