/*
 * Shows one question and collects its score, either from a seek bar or from a pair of yes/no
 * toggles, depending on the question type. The factory stores the question before the view exists.
 * onViewCreated then binds the views, wires the input listener class to both input kinds and
 * refreshes the display. Each input event writes the score into the shared question object and
 * calls updateScoreDisplay, which recolors the views and reports valid scores to the parent
 * fragment through ScoreListener.
 */
package app.question.slide

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.Segment

class SlideQuestionFragment : Fragment() {

    lateinit var tvQuestion : TextView
    lateinit var tvScore : TextView
    lateinit var tvScoreComment : TextView
    lateinit var sbScoreSlide : SeekBar
    lateinit var tbYes : ToggleButton
    lateinit var tbNo : ToggleButton

    /**
     * Set only by newInstance; reading it, including through getQuestion, before that happens
     * throws, because it is lateinit.
     */
    private lateinit var question : Question
    fun getQuestion() : Question { return question }

    /**
     * Implemented by the parent fragment, which receives the same question object whose score was
     * just changed.
     */
    interface ScoreListener {
        fun onScoreChanged(question : Question)
    }

    lateinit var listener : ScoreListener

    /**
     * Serves both the slider and the toggles; each branch writes the score only when the question
     * type matches that input kind.
     */
    inner class ScoreInputListener : SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
            // Progress from a yes/no question is ignored, but the display is still refreshed.
            if ( question.type == Question.TYPE_SLIDE ) question.score = progress

            updateScoreDisplay()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onClick(v: View?) {


            // Compares against the bound toggles by identity, and sets both states explicitly so
            // that clicking an already-checked toggle keeps it checked and the pair stays mutually
            // exclusive.
            if ( v === tbYes ) {
                tbYes.isChecked = true
                tbNo.isChecked = false

                // a "yes" answer is stored as score 76
                if ( question.type == Question.TYPE_YESNO ) question.score = 76

            }
            else if ( v === tbNo ) {
                tbYes.isChecked = false
                tbNo.isChecked = true

                // a "no" answer is stored as score 24
                if ( question.type == Question.TYPE_YESNO ) question.score = 24
            }

            updateScoreDisplay()
        }
    }

    /**
     * Derives the score label, hint text and color from the score band, tints the slider with that
     * color, and notifies the listener.
     */
    fun updateScoreDisplay() {
        var scoreText = if ( question.score == Question.SCORE_INVALID ) "-" else question.score.toString()

        if ( question.type == Question.TYPE_YESNO )
            // Only 76 reads as yes; every other valid score, such as the 24 stored for no, reads
            // as no.
            scoreText = if ( question.score == Question.SCORE_INVALID ) "-" else if ( question.score == 76 ) getString(R.string.yes) else getString(R.string.no)

        tvScore.text = scoreText

        var commentText = ""
        var scoreColor = 0

        // The bands are tested in ascending order, so a valid score takes the first band whose
        // bound it is below, and that band's hint must be non-null or the !! throws; an invalid
        // score keeps an empty hint.
        if ( question.score <= Question.SCORE_INVALID ) {
            scoreColor = context!!.getColor(R.color.light_grey)
        }
        else if ( question.score < Question.SCORE_25 ) {
            commentText = question.hint1!!
            scoreColor = resources.getColor(R.color.score_25_less, null)

            tbYes.setBackgroundColor(resources.getColor(android.R.color.darker_gray, null))
            tbNo.setBackgroundColor(scoreColor)
        }
        else if ( question.score < Question.SCORE_50 ) {
            commentText = question.hint2!!
            scoreColor = resources.getColor(R.color.score_50_less, null)
        }
        else if ( question.score < Question.SCORE_75 ) {
            commentText = question.hint3!!
            scoreColor = resources.getColor(R.color.score_75_less, null)
        }
        else if ( question.score >= Question.SCORE_75 ) {
            commentText = question.hint4!!
            scoreColor = resources.getColor(R.color.score_100_less, null)

            tbYes.setBackgroundColor(scoreColor)
            tbNo.setBackgroundColor(resources.getColor(android.R.color.darker_gray, null))
        }

        tvScoreComment.text = commentText
        if (question.score > Question.SCORE_INVALID)
            tvScore.setTextColor(scoreColor)
        else
            tvScore.setTextColor(resources.getColor(R.color.colorText, null))

        sbScoreSlide.progressTintList = ColorStateList.valueOf(scoreColor)

        val hsv = FloatArray(3)
        Color.colorToHSV(scoreColor, hsv)

        // Darkens the track behind the progress while keeping hue and saturation: a color with HSV
        // value 1.0 becomes 0.6.
        hsv[2] *= 0.6f // value component
        val progressBackTint = Color.HSVToColor(hsv)
        sbScoreSlide.progressBackgroundTintList = ColorStateList.valueOf(progressBackTint)

        // An unanswered question is displayed without notifying the parent.
        if ( question.score > Question.SCORE_INVALID )
            listener.onScoreChanged(question)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.f_slide_question, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Requires a parent fragment that implements ScoreListener; otherwise the cast throws.
        listener = parentFragment as ScoreListener

        tvQuestion = view.findViewById(R.id.tv_question)
        tvScore = view.findViewById(R.id.tv_score)
        tvScoreComment = view.findViewById(R.id.tv_score_comment)

        sbScoreSlide = view.findViewById(R.id.sb_score_slider)
        // The progress is set before the seek bar listener is attached below, so the default of 50
        // shown for an unanswered question is not written into its score.
        sbScoreSlide.progress = if ( question.score == Question.SCORE_INVALID) 50 else question.score
        tbYes = view.findViewById<ToggleButton>(R.id.tb_yes)
        tbNo = view.findViewById<ToggleButton>(R.id.tb_no)

        // initialize from question
        tvQuestion.text = question.title

        // data input events
        sbScoreSlide.setOnSeekBarChangeListener(ScoreInputListener())
        tbYes.setOnClickListener(ScoreInputListener())
        tbNo.setOnClickListener(ScoreInputListener())

        // update input mode and input data
        updateScoreDisplay()

        // Visibility is chosen after the first display update; a type that is neither slide nor
        // yes/no keeps the layout's default visibility.
        if ( question.type == Question.TYPE_SLIDE ) {
            tbYes.visibility = View.GONE
            tbNo.visibility = View.GONE
            sbScoreSlide.visibility = View.VISIBLE
        }

        if ( question.type == Question.TYPE_YESNO ) {
            tbYes.visibility = View.VISIBLE
            tbNo.visibility = View.VISIBLE
            sbScoreSlide.visibility = View.GONE
        }
    }

    companion object {
        // The corner, segment and read-only flag are not needed here: the slide shows only the question.
        fun newInstance(fourCorner: FourCorner?, segment: Segment?, question: Question, readOnly: Boolean): SlideQuestionFragment {
            // The question is held by reference, so scores entered here are visible to whoever
            // passed it in.
            return SlideQuestionFragment().also { it.question = question }
        }
    }

}
