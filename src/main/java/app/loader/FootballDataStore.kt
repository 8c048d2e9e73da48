/*
 * A singleton store that receives downloaded JSON as a DownloadListener, parses it with Gson into
 * Datas and keeps each entity type in a TreeMap keyed by pk. Loading runs loadPackages, then
 * loadCoreData, then loadThemes. Each step clears its maps, refills them and turns raw id fields
 * into object references held in the underscore-suffixed fields, so later steps depend on maps
 * that earlier steps filled. The query methods only read these maps: they match questions and
 * flags to a ReportSource, filter drills, build picker lists of phases, themes and age groups, and
 * group a session's drills by phase. A failure during loading is logged and swallowed, so maps
 * filled before the failing step keep their contents.
 */
package app.loader

import android.util.Log
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.AgeLevel
import com.qualelia.footballsession.model.BlueFlag
import com.qualelia.footballsession.model.Datas
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.DrillContent
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.FocusArea
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.KeyFactor
import com.qualelia.footballsession.model.LearningOutcome
import com.qualelia.footballsession.model.ListItem
import com.qualelia.footballsession.model.Matrix
import com.qualelia.footballsession.model.Package
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.Physio
import com.qualelia.footballsession.model.Position
import com.qualelia.footballsession.model.PrimaryTheme
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.model.Purpose
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.RedFlag
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.ReportType
import com.qualelia.footballsession.model.ReportTypeHint
import com.qualelia.footballsession.model.SecondaryTheme
import com.qualelia.footballsession.model.Segment
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.model.SubscriptionText
import com.qualelia.footballsession.view.App
import java.util.TreeMap
import java.util.TreeSet

object FootballDataStore  : DownloadListener{

    /**
     * Replaced at the end of loadThemes with schema.drill_contents, so it stays null until a load
     * gets that far, or when the schema has no drill contents.
     */
    var drillContents : DrillContent? = null

    /**
     * The two Physio entries are built locally from string resources, not from the JSON, and are
     * stored before parsing starts, so they are present even when parsing fails.
     */
    override fun onDownloaded(responseAsString: String) {

        val gson = GsonBuilder().create()
        try {

            // Titles and option labels come through App.appContext with safe calls, so they are
            // null when no context is set.
            val physioData = Physio()
            physioData.pk = 0
            physioData.title = App.appContext?.getString(R.string.bodyshape_title)
            physioData.code = Physio.BODY_SHAPE
            // The array is first filled with unlabeled options, then slots 0 to 2 are replaced by
            // labeled ones whose ids equal their index.
            physioData.options = Array(3) { Physio.Option(it, null, physioData.code) }
            physioData.options!!.set(0,Physio.Option(0,App.appContext?.getString(R.string.ectomorph),physioData.code))
            physioData.options!!.set(1,Physio.Option(1,App.appContext?.getString(R.string.mesomorph),physioData.code))
            physioData.options!!.set(2,Physio.Option(2,App.appContext?.getString(R.string.endomorph),physioData.code))

            val physioHeighData = Physio()
            physioHeighData.pk = 1
            physioHeighData.title = App.appContext?.getString(R.string.bodyheight_title)
            physioHeighData.code = Physio.BODY_HEIGHT
            physioHeighData.options = Array(3) { Physio.Option(it, null, physioHeighData.code) }
            physioHeighData.options!!.set(0,Physio.Option(0,App.appContext?.getString(R.string.below_average_height),physioHeighData.code))
            physioHeighData.options!!.set(1,Physio.Option(1,App.appContext?.getString(R.string.average_height),physioHeighData.code))
            physioHeighData.options!!.set(2,Physio.Option(2,App.appContext?.getString(R.string.above_average_height),physioHeighData.code))

            // put replaces any entry with the same code, so repeated downloads keep exactly these
            // two entries rather than adding copies.
            physios.put(physioData.code!!,physioData)
            physios.put(physioHeighData.code!!,physioHeighData)

            // Malformed JSON throws and lands in the catch below. An empty response makes Gson
            // return null, which then fails the non-null parameter check of loadPackages and also
            // lands in the catch.
            val schema = gson.fromJson(responseAsString, Datas::class.java)
            // The order matters: loadThemes looks up ageGroups, which loadCoreData fills.
            loadPackages(schema)
            loadCoreData(schema)
            loadThemes(schema)
        }catch (ex : Exception){
            // Only logged. Maps already cleared and partly refilled by the failing step stay that
            // way.
            Log.d("--FootballManager","[[ Data Loading ERROR : " + ex.localizedMessage)
            ex.printStackTrace()
        }
    }

    /**
     * TreeMaps iterate in ascending key order, so every loop over .values visits entities by pk,
     * and the "first match" searches return the lowest-pk match.
     */
    val fourCorners : MutableMap<Int, FourCorner> = TreeMap<Int,FourCorner>()
    val reportTypes : MutableMap<Int, ReportType> = TreeMap<Int, ReportType>()
    val reportTypeHints : MutableMap<Int, ReportTypeHint> = TreeMap<Int, ReportTypeHint>()
    val ageGroups : MutableMap<Int, AgeGroup> = TreeMap<Int, AgeGroup>()
    val positions : MutableMap<Int, Position> = TreeMap<Int, Position>()
    val subscriptionTexts : MutableMap<Int,SubscriptionText> = TreeMap<Int, SubscriptionText>()
    val packages : MutableMap<Int,Package> = TreeMap<Int, Package>()

    val segments : MutableMap<Int, Segment> = TreeMap<Int, Segment>()
    val matrices : MutableMap<Int, Matrix> = TreeMap<Int, Matrix>()

    val redFlags : MutableMap<Int, RedFlag> = TreeMap<Int, RedFlag>()
    val blueFlags : MutableMap<Int, BlueFlag> = TreeMap<Int, BlueFlag>()
    val questions: MutableMap<Int, Question> = TreeMap<Int, Question>()

    val drills : MutableMap<Int, Drill> = TreeMap<Int, Drill>()

    val focusAreas : MutableMap<Int, FocusArea> = TreeMap<Int, FocusArea>()
    val keyFactors : MutableMap<Int, KeyFactor> = TreeMap<Int, KeyFactor>()
    val learningOutcomes : MutableMap<Int, LearningOutcome> = TreeMap<Int, LearningOutcome>()
    val phases : MutableMap<Int, Phase> = TreeMap<Int, Phase>()
    val programmes : MutableMap<Int, Programme> = TreeMap<Int, Programme>()
    val purposes : MutableMap<Int, Purpose> = TreeMap<Int, Purpose>()
    val primaryThemes : MutableMap<Int,PrimaryTheme> = TreeMap<Int, PrimaryTheme>()
    val secondaryThemes : MutableMap<Int,SecondaryTheme> = TreeMap<Int, SecondaryTheme>()
    val ageLevels : MutableMap<Int,AgeLevel> = TreeMap<Int, AgeLevel>()

    /**
     * Keyed by the Physio code string, so iteration is alphabetical by code rather than by pk.
     */
    val physios : MutableMap<String,Physio> = TreeMap<String, Physio>()

    /**
     * A question is kept when its resolved report type equals the source's and at least one of its
     * matrices has both the source's age group and its position. Clones are returned, not the
     * stored objects, sorted by Question's natural order. A question with no matrices never
     * matches.
     */
    @Throws(CloneNotSupportedException::class)
    fun findQuestions(source: ReportSource): MutableList<Question> {
        val qs = mutableListOf<Question>()
        for (q in questions.values) {
            // A null reportType_ never matches, even when the source's reportType is also null.
            var matchRT =  q.reportType_ != null && q.reportType_ == source.reportType
            var matchAG = false
            var matchPOS = false

            // Both flags are overwritten for each matrix, so they must hold on the same one. For
            // example, matrices (U10, GK) and (U12, DEF) with source (U12, GK) give AG false/POS
            // true, then AG true/POS false, so the question is rejected.
            for( m in q.matrixs_){
                matchAG =  m.ageGroup_ != null && m.ageGroup_ == source.ageGroup
                matchPOS = m.position_ != null && m.position_ == source.position
                if(matchAG && matchPOS) {
                    break
                }
            }
            if(matchRT && matchAG && matchPOS){
                val cq = q.clone()
                qs.add(cq)
            }
        }
        qs.sort()
        return qs
    }

    /**
     * Each id is looked up in dictionary and stringified, so a missing id becomes the text "null".
     * Items are joined by a blank line with an optional "- " prefix. For example, ids [1, 2] with
     * {1: "A", 2: "B"} and bullets on give "- A\n\n- B". A null array gives "".
     */
    fun buildBulletText(strings: Array<Int?>?,
                        dictionary: Map<Int, *>,
                        appendBullets: Boolean) : String{

        val items = mutableListOf<String?>()
        strings?.map{
            items.add(dictionary.get(it).toString())
        }
        val sb = StringBuilder()
        items.mapIndexed { index, i ->
            if(appendBullets){
                sb.append("- ")
            }
            sb.append(i)
            if(index != items.size -1){
                sb.append("\n\n")
            }
        }
        return sb.toString()
    }

    /**
     * Returns the lowest-pk blue flag whose age group, segment, position list and report-type list
     * all fit the source. A null source age group matches nothing.
     */
    fun findBlueFlag(segment: Segment, source: ReportSource): BlueFlag? {

        var blueFlag: BlueFlag? = null
        val reportType = source.reportType
        val ageGroup = source.ageGroup
        val position = source.position
        for (bf in blueFlags.values) {
            val matchAG = ageGroup != null && bf.ageGroup_ == ageGroup
            // positions_ and reportTypes_ can hold nulls, because loading adds unresolved lookups.
            // So a null source position or report type matches a flag that has such an entry.
            val matchPO = bf.positions_.contains(position)
            val matchSG = bf.segment_ == segment
            val matchRT = bf.reportTypes_.contains(reportType)
            if (matchAG && matchPO && matchSG && matchRT) {
                blueFlag = bf
                break
            }
        }

        return blueFlag
    }

    /**
     * The Filter from newFilter() has its phase set to null, so the phase list covers all phases
     * reachable under the other criteria, not just the selected one. The theme is applied again in
     * getPhasesForDrills.
     */
    fun getFilteredPhases(filter: Filter, addEmptyItem: Boolean): List<Phase> {
        val drillFilter = filter.newFilter()
        drillFilter.phase = null
        return getPhasesForDrills( findDrills( drillFilter ), filter.theme,addEmptyItem)
    }

    /**
     * With a null theme, every given drill is kept. Otherwise only drills whose secondary_theme
     * equals theme.pk are kept. Their phases are then collected once each through a TreeSet and
     * sorted, and phase ids missing from phases are skipped.
     */
    fun getPhasesForDrills(drills: List<Drill>, theme: SecondaryTheme?,addEmptyItem: Boolean): MutableList<Phase> {
        val filteredDrills: MutableList<Drill> = mutableListOf()

        drills.map{ d ->

            if(theme != null) {
                if (d.secondary_theme != null && d.secondary_theme == theme.pk) {
                    filteredDrills.add(d)
                }
            }else{
                filteredDrills.add(d)
            }
        }
        // The return inside apply leaves the whole function, so the list built here is the result.
        filteredDrills.apply {
            val oGroups = TreeSet<Phase>()

            map { d ->
                val ph = if (d.phase != null) phases.get(d.phase) else null
                if (ph != null && !oGroups.contains(ph)) {
                    oGroups.add(ph)
                }
            }
            val ps = oGroups.toMutableList()
            ps.sort()

            // The placeholder Phase carries only a title and goes to index 0, ahead of the sorted
            // phases.
            if(addEmptyItem){
                ps.add(0,Phase().apply {
                    title = "Select all"
                })
            }

            return ps
        }

    }

    /**
     * Builds a flat list for a sectioned view: for each phase with drills, a type-0 header item,
     * then one type-1 item per drill. For example, session drills pk 5 (phase 2) and pk 3 (phase
     * 1) give [header 1, drill 3, header 2, drill 5]. Drills with no phase, or a phase absent from
     * phases, are left out.
     */
    fun getSessionDrillItems(session: Session ) : MutableList<ListItem<Phase,Drill>>{

        // Get Session Drills
        val drills = session.drills
        // Sorts the session's own list in place, so the caller's session sees the new order.
        drills.sort()

        val sessionDrills  = arrayOf<Drill>().toMutableList()

        val indexes = mutableListOf<Int>()
        drills.map {
            indexes.add(it.pk)
        }

        // Ids are resolved against the store, so the stored Drill objects are used, and session
        // drills missing from the store are dropped.
        indexes.map {
            FootballDataStore.drills.get(it)?.apply {
                sessionDrills.add(this)
            }
        }


        var phaseCache: MutableMap<Int, MutableList<Drill>> = TreeMap<Int, MutableList<Drill>>()
        // Every phase gets a list, even an empty one. ph.pk!! throws if a stored phase has no pk.
        phases.values.map { ph ->
            phaseCache.put(ph.pk!!, mutableListOf())
            sessionDrills.map { dr ->
                if (dr.phase != null && dr.phase == ph.pk) {
                    phaseCache.get(ph.pk!!)!!.add(dr)
                }
            }
        }

        val listItems = mutableListOf<ListItem<Phase, Drill>>()
        // phaseCache is a TreeMap, so sections appear in ascending phase pk order, with drills in
        // their sorted session order.
        phaseCache.map { it ->
            val phase_pk = it.key
            val values: MutableList<Drill> = it.value
            if (values.isNotEmpty()) {
                listItems.add(ListItem(0,phases.get(phase_pk)))
                values.map {
                    listItems.add(ListItem(1,phases.get(phase_pk),it))
                }
            }
        }
        return listItems
    }

    /**
     * Matches the two codes exactly and keeps programmes in pk order. Any other code, or a case
     * difference, is excluded.
     */
    fun getGoalkeepingProgrammes(): MutableList<Programme> {
        val programs = mutableListOf<Programme>()
        programmes.values.map { pr ->
            if(
                pr.code == "GOALKEEPING_COMMUNITY_LEVEL"
                || pr.code == "GOALKEEPING_ADVANCED_PATHWAYS"){
                programs.add(pr)
            }
        }
        return programs
    }

    /**
     * Same search as findBlueFlag, but keyed on the four corner. The age group comparison has no
     * null guard, so a null source age group matches a flag whose ageGroup_ is null, such as one
     * whose id did not resolve.
     */
    fun findRedFlag(corner: FourCorner, source: ReportSource): RedFlag? {

        var redFlag: RedFlag? = null
        val reportType = source.reportType
        val ageGroup = source.ageGroup
        val position = source.position
        for (rf in redFlags.values) {
            val matchAG = rf.ageGroup_ == ageGroup
            val matchPO = rf.positions_.contains(position)
            val matchSG = rf.fourCorner_ == corner
            val matchRT = rf.reportTypes_.contains(reportType)
            if (matchAG && matchPO && matchSG && matchRT) {
                redFlag = rf
                break
            }
        }

        return redFlag
    }

    /**
     * A null type gives a new empty ReportTypeHint. A known type gives the hint stored under its
     * pk, or null if it has none.
     */
    fun findReportTypeHint(type: ReportType?): ReportTypeHint? {
        return if (type != null) reportTypeHints.get(type.pk) else ReportTypeHint()
    }

    //Themes
    fun getSecondaryThemes(level: AgeLevel?, programme: Programme?,addEmptyItem: Boolean): List<SecondaryTheme> {

        val drillCache = mutableListOf<Drill>()
        // Iterates over a copy of the stored drills, not the map's live values.
        drills.values.toMutableList().map { dr ->
            val a = dr.age_level != null && dr.age_level!!.contains(level?.pk)
            val b =  dr.programmes != null && dr.programmes!!.contains(programme?.pk)
            if(a && b){
                drillCache.add(dr)
            }
        }

        Log.d("GOALKEEPER","${drillCache.size}")

        val oGroups = TreeSet<SecondaryTheme>()
        drillCache.map { d ->
            var ph = if (d.secondary_theme != null) secondaryThemes.get(d.secondary_theme) else null
            if (ph != null && !oGroups.contains(ph)) {
                oGroups.add(ph)
            }
        }
        val stm = oGroups.toMutableList()
        stm.sort()
        if(addEmptyItem){
            stm.add(0,SecondaryTheme().apply {
                title = "Select all"
            })
        }
        return stm
    }

    /**
     * Collects each distinct age group of the programme's age levels, using equals for the check,
     * then sorts by AgeGroup's natural order. Age levels without an age group are ignored.
     */
    fun getAgeGroups(programme: Programme): List<AgeGroup> {
        val items = mutableListOf<AgeGroup>()
        val keys = mutableListOf<AgeGroup>()
        programme.ageLevels_.map {
            it.ageGroup_?.let { ag ->
                if(!keys.contains(ag)){
                    items.add(ag)
                    keys.add(ag)
                }
            }
        }
        items.sort()
        return items
    }

    /**
     * Groups are compared by pk, not by equality. Results keep the programme's age-level order,
     * unsorted, and duplicates in ageLevels_ are kept.
     */
    fun getAgeLevels(group: AgeGroup, programme: Programme): List<AgeLevel> {
        val items = mutableListOf<AgeLevel>()
        programme.ageLevels_.map {
            val age = it.ageGroup_
            if(age  != null && age.pk == group.pk) {
                items.add(it)
            }
        }
        return items
    }

    fun findDrills(filter: Filter): List<Drill>{
        return filterDrills(filter.programme,filter.ageLevel,filter.theme,filter.phase)
    }

    /**
     * Each criterion narrows the result only when set. The programme and age-level checks also
     * pass drills whose own list is null, but a set theme or phase rejects drills with a null or
     * different value. For example, with only a phase given, a drill with no programmes still
     * matches if its phase equals phase.pk.
     */
    fun filterDrills(programme: Programme?,
                     ageLevel: AgeLevel?,
                     secondaryTheme : SecondaryTheme?,
                     phase : Phase?) : MutableList<Drill>{

        val items = mutableListOf<Drill>()
        drills.values.map { dr ->
            var match = if(dr.programmes != null && programme != null) dr.programmes!!.contains(programme.pk) else true
            if(dr.age_level != null && ageLevel != null){
                // ageLevel.pk!! throws if the given age level has no pk.
                match = match && dr.age_level!!.contains(ageLevel.pk!!)!!
            }
            if(secondaryTheme != null){
                match = match && dr.secondary_theme == secondaryTheme.pk!!
            }
            if(phase != null){
                match = match && dr.phase == phase.pk
            }
            if(match){
                items.add(dr)
            }
        }

        // Returns a new list sorted by Drill's natural order, so the order does not depend on pk.
        return items.sorted().toMutableList()
    }

    /**
     * Packages are loaded first so that each subscription text can be linked to its package. An
     * unknown packageId leaves packageObject null.
     */
    fun loadPackages(schema: Datas){

        packages.clear()
        if( schema.packages != null ) {
            for (p in schema.packages!!) {
                packages.put(p.pk, p)
            }
        }
        subscriptionTexts.clear()
        if(  schema.subscriptionTexts != null ) {
            for (s in schema.subscriptionTexts!!) {
                subscriptionTexts.put(s.pk, s)
                s.packageObject = packages.get(s.packageId)
            }
        }
    }

    /**
     * Clears ten maps and refills them in dependency order: corners, age groups and positions
     * first, then segments and report types, then hints, matrices, flags and finally questions.
     * Each !! on a raw id throws on a null id and aborts everything after it.
     */
    fun loadCoreData(schema: Datas){
        fourCorners.clear()
        ageGroups.clear()
        positions.clear()
        segments.clear()
        reportTypes.clear()
        reportTypeHints.clear()
        matrices.clear()
        redFlags.clear()
        blueFlags.clear()
        questions.clear()

        if( schema.fourCorners != null ) {
            for (fc in schema.fourCorners!!) {
                fourCorners.put(fc.pk, fc)
            }
        }


        if( schema.ageGroups != null ) {
            for (ag in schema.ageGroups!!) {
                ageGroups.put(ag.pk, ag)
            }
        }
        if( schema.positions != null ) {
            for ( p in schema.positions!!) {
                positions.put(p.pk, p)
            }
        }

        if(  schema.segments != null ) {
            for ( s in schema.segments!!) {
                segments.put(s.pk, s)
                // A null four_corner id throws here. An unknown one stores null in fourCorner_.
                s.fourCorner_ = fourCorners.get(s.four_corner!!)
            }
        }


        if(  schema.reportTypes != null ) {
            for ( rt in schema.reportTypes!!) {
                reportTypes.put(rt.pk, rt)
                // Report types add lookup results as they are, so unknown age group or position
                // ids become null entries in the lists.
                if( rt.ageGroups != null) {
                    for (ag in rt.ageGroups!!) {
                        rt.ageGroups_.add(ageGroups.get(ag))
                    }
                }
                if( rt.positions != null ) {
                    for (p in rt.positions!!) {
                        rt.positions_.add(positions.get(p))
                    }
                }
            }
        }

        if( schema.reportTypeHints != null ) {

            for (rth in schema.reportTypeHints!!) {
                // Hints with report_type -1 are skipped. The rest are keyed by report type, so a
                // later hint for the same report type replaces an earlier one. Unlike report
                // types, hints drop unknown position and age group ids.
                if (rth.report_type!! != -1) {
                    if (rth.positions != null) {
                        for (p in rth.positions!!) {
                            val ps = positions.get(p)
                            if (ps != null) {
                                rth.positions_.add(ps)
                            }
                        }
                    }

                    if (rth.ageGroups != null) {
                        for (ag in rth.ageGroups!!) {
                            val gs = ageGroups.get(ag)
                            if (gs != null) {
                                rth.ageGroups_.add(gs)
                            }
                        }
                    }
                    rth.reportType = reportTypes.get(rth.report_type!!)
                    reportTypeHints.put(rth.report_type!!, rth)
                }
            }
        }

        if( schema.matrixs != null ) {
            for (m in schema.matrixs!!) {
                matrices.put(m.pk, m)
                // Matrices need report types, positions and age groups already loaded, and each
                // raw id must be non-null.
                m.reportType_ = reportTypes.get(m.reportType!!)
                m.position_ = positions.get(m.position!!)
                m.ageGroup_ = ageGroups.get(m.ageGroup!!)
            }
        }

        if(  schema.redFlags != null ) {
            for (rf in schema.redFlags!!) {
                redFlags.put(rf.pk, rf)
                // Flags resolve single ids with !! and add list ids unfiltered, so unknown ids
                // become null entries that findRedFlag and findBlueFlag can match.
                rf.fourCorner_ = fourCorners.get(rf.four_corner!!)
                rf.ageGroup_ = ageGroups.get(rf.ageGroup!!)
                if( rf.positions != null ) {
                    rf.positions!!.map {
                        rf.positions_.add(positions.get(it))
                    }
                }
                if( rf.reportTypes != null ){
                    rf.reportTypes!!.map {
                        rf.reportTypes_.add(reportTypes.get(it))
                    }
                }
            }
        }
        if(  schema.blueFlags != null ) {
            for (bf in schema.blueFlags!!) {
                blueFlags.put(bf.pk, bf)
                bf.segment_ = segments.get(bf.segment!!)
                bf.ageGroup_ = ageGroups.get(bf.ageGroup!!)
                if( bf.positions != null ) {
                    bf.positions!!.map {
                        bf.positions_.add(positions.get(it))
                    }
                }
                if( bf.reportTypes != null ) {
                    bf.reportTypes!!.map {
                        bf.reportTypes_.add(reportTypes.get(it))
                    }
                }
            }
        }

        // Questions come last because they refer to report types, segments and matrices. Unknown
        // matrix ids are skipped, so matrixs_ holds no nulls.
        if(schema.questions != null) {
            for (q in schema.questions!!) {
                questions.put(q.pk, q)
                q.reportType_ = reportTypes.get(q.reportType!!)
                q.segment_ = segments.get(q.segment!!)
                if(q.matrix != null) {
                    q.matrix!!.forEach {
                        val m = matrices.get(it)
                        if (m != null) {
                            q.matrixs_.add(m)
                        }
                    }
                }
            }
        }
        // These log the sizes of the parsed lists, which can exceed the map sizes when pks repeat.
        Log.d("--FootballManager","[ Data Four Corners : " + (schema.fourCorners?.size) )
        Log.d("--FootballManager","[ Data ReportSource Type : " + (schema.reportTypes?.size) )
        Log.d("--FootballManager","[ Data Age Group   : " + (schema.ageGroups?.size) )
        Log.d("--FootballManager","[ Data Position    : " + (schema.positions?.size) )
        Log.d("--FootballManager","[ Data Segments     : " + (schema.segments?.size) )
        Log.d("--FootballManager","[ Data Matrixs     : " + (schema.matrixs?.size) )
        Log.d("--FootballManager","[ Data Red Flags   : " + (schema.redFlags?.size) )
        Log.d("--FootballManager","[ Data Blue Flags  : " + (schema.blueFlags?.size) )
        Log.d("--FootballManager","[ Data Questions   : " + (schema.questions?.size) )
        Log.d("--FootballManager","[ Data Report Type Hints   : " + (schema.reportTypeHints?.size) )


    }

    /**
     * Runs after loadCoreData, since age levels resolve their age group from ageGroups. Only the
     * theme-side maps are cleared here.
     */
    fun loadThemes(schema: Datas){

        ageLevels.clear()
        if ( schema.age_levels != null ) {
            for (al in schema.age_levels!!) {
                ageLevels.put(al.pk, al)
                al.ageGroup_ = ageGroups.get(al.age_group)
            }
        }

        phases.clear()
        programmes.clear()
        purposes.clear()
        primaryThemes.clear()

        if ( schema.phases != null ) {
            for (ph in schema.phases!!) {
                phases.put(ph.pk, ph)
            }
        }

        // Programmes come after ageLevels so that their age_levels ids can be resolved. Unknown
        // ids are skipped.
        if ( schema.programmes != null ) {
            for (pr in schema.programmes!!) {

                programmes.put(pr.pk, pr)
                //Populate age level fields
                if ( pr.age_levels != null ) {
                    for (al in pr.age_levels!!) {
                        val a = ageLevels.get(al)
                        if(a != null) {
                            pr.ageLevels_.add(a)
                        }
                    }
                }
            }
        }

        if ( schema.purposes != null ) {
            for (pu in schema.purposes!!) {
                purposes.put(pu.pk, pu)
            }
        }

        if ( schema.primary_themes != null ) {
            for (pr in schema.primary_themes!!) {
                primaryThemes.put(pr.pk, pr)
            }
        }

        // These four are cleared only after primaryThemes is refilled, because each of them links
        // to a primary theme.
        secondaryThemes.clear()
        focusAreas.clear()
        keyFactors.clear()
        learningOutcomes.clear()


        if ( schema.secondary_themes != null ) {
            for (se in schema.secondary_themes!!) {
                // A null primary_theme id throws and aborts the rest of the load. An unknown id
                // stores null.
                se.primary_theme_ = primaryThemes.get(se.primary_theme!!)
                secondaryThemes.put(se.pk, se)
            }
        }
        if ( schema.focus_areas != null ) {
            for (fa in schema.focus_areas!!) {
                fa.primary_theme_ = primaryThemes.get(fa.primary_theme!!)
                focusAreas.put(fa.pk, fa)
            }
        }
        if ( schema.key_factors != null ) {
            for (kf in schema.key_factors!!) {
                kf.primary_theme_ = primaryThemes.get(kf.primary_theme!!)
                keyFactors.put(kf.pk, kf)
            }
        }
        if ( schema.learning_outcomes != null ) {
            for (lp in schema.learning_outcomes!!) {
                lp.primary_theme_ = primaryThemes.get(lp.primary_theme!!)
                learningOutcomes.put(lp.pk, lp)
            }
        }

        // Drills load last because they link to programmes. Unknown programme ids are skipped, and
        // unlocked_ starts from the parsed unlocked value.
        drills.clear()
        if ( schema.drills != null ) {
            for (df in schema.drills!!) {
                df.unlocked_ = df.unlocked
                drills.put(df.pk, df)
                if( df.programmes != null ) {
                    for (p in df.programmes!!) {
                        val pr = programmes.get(p)
                        if (pr != null) {
                            df.programmes_.add(pr!!)
                        }
                    }
                }
            }
        }

        drillContents =  schema.drill_contents

        Log.d("--FootballManager","[ Data AgeLevels Theme : " + (schema.age_levels?.size) )
        Log.d("--FootballManager","[ Data Phases Theme : " + (schema.phases?.size) )
        Log.d("--FootballManager","[ Data Programmes Theme : " + (schema.programmes?.size) )
        Log.d("--FootballManager","[ Data Purposes Theme : " + (schema.purposes?.size) )
        Log.d("--FootballManager","[ Data PrimaryThemes Theme : " + (schema.primary_themes?.size) )
        Log.d("--FootballManager","[ Data SecondaryThemes Theme : " + (schema.secondary_themes?.size) )
        Log.d("--FootballManager","[ Data FocusAreas Theme : " + (schema.focus_areas?.size) )
        Log.d("--FootballManager","[ Data KeyFactors Theme : " + (schema.key_factors?.size) )
        Log.d("--FootballManager","[ Data LearningOutcomes Theme : " + (schema.learning_outcomes?.size) )
        Log.d("--FootballManager","[ Data Drills Theme : " + (schema.drills?.size) )
        Log.d("--FootballManager","[ Data Drills Variations : " + (schema.drill_contents?.variations?.size) )

    }
}
