/*
 * Shows the current report as a swipeable sequence of slides: a header slide for each four-corner
 * group, a header slide for each segment, one slide per question, and a closing note slide.
 * onViewCreated builds that list from the sorted questions and picks the start slide from the
 * shared pendingSlide that newInstance sets. It also fills two strips of equal cells, one marking
 * the current question and one marking answered questions. Each page change runs showSlide, which
 * recolors the toolbar, help icon and floating text from the slide's Decor, and may show a
 * completion dialog. The help item opens the same Decor text in a HelpFragment.
 */
package app.report.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.form.HelpFragment
import app.fragment.ColorUtils
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import app.question.slide.SlideQuestionFragment
import app.question.slide.SlideQuestionFragment.ScoreListener
import app.util.TextHelper
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.Segment
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.AnimatedTextView

/**
 * Implements ScoreListener so onScoreChanged can turn the answered question's tracker cell green.
 */
class ReportQuestionFragment : Fragment(), ScoreListener {
	private lateinit var reportSource: ReportSource

	private lateinit var slides: List<Slide>
	/**
	 * Position in slides of the shown page; it is -1 only until onViewCreated chooses a start
	 * slide.
	 */
	private var currentSlideIndex: Int = -1
	private lateinit var vpSlides: ViewPager
	private lateinit var atvSlideable: AnimatedTextView
	private lateinit var llCursor: LinearLayout
	/**
	 * Child index in llCursor of the cell painted white, so showSlide can clear it before marking
	 * the next one.
	 */
	private var lastCursorIndex = 0
	private lateinit var llTracker: LinearLayout
	private var helpMenuItem: MenuItem? = null

	/**
	 * Cleared when the report is already completed on entry or when the user answers yes in the
	 * completion dialog; while true, every page change on a completed report shows the dialog.
	 */
	private var canPromptCompletion = true

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.f_report_question_list, container, false)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.help_menu, menu)
		helpMenuItem = menu.findItem(R.id.help)
		// Re-applies the current slide's colors now that helpMenuItem exists, because earlier
		// showSlide calls had no menu item to tint.
		showSlide(currentSlideIndex)
		// The menu stays only on question slides.
		setHasOptionsMenu(slides[currentSlideIndex].question != null)
	}

	override fun onResume() {
		super.onResume()

		activity?.let {
			val mainActivity = it as MainActivity
			val defaultColor = resources.getColor(R.color.colorHeaderText, null)
			// Resets the toolbar to an empty title on the header background; Integer.toHexString
			// of an opaque ARGB int gives eight digits with alpha first, for example 0xFF1E88E5
			// becomes #ff1e88e5.
			TextHelper.setToolbarStyle(mainActivity, "", "#${Integer.toHexString(
				resources.getColor(R.color.colorHeaderBackground, null))}")
			// MenuItem.iconTintList needs API 26; older versions tint the icon drawable itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				helpMenuItem?.iconTintList = ColorStateList.valueOf(defaultColor)
			} else {
				helpMenuItem?.icon?.setTintList(ColorStateList.valueOf(defaultColor))
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		setHasOptionsMenu(true)
		reportSource = ReportManager.currentReport
		// A report that is already completed when opened never shows the completion dialog.
		if (reportSource.isCompleted()) {
			canPromptCompletion = false
		}
		val tempSlides = ArrayList<Slide>()
		var currentFourCorner: Int? = null
		var currentSegment: Int? = null
		// Inserts a header slide whenever the four-corner or segment changes; for example corners
		// A (segment 1: q1, q2) and B (segment 2: q3) give A, 1, q1, q2, B, 2, q3 and the note,
		// eight slides, and a pending corner B starts at index 4.
		for (question in reportSource.questions.sorted()) {
			if (question.segment_?.four_corner != currentFourCorner) {
				currentFourCorner = question.segment_?.four_corner
				tempSlides.add(Slide(FootballDataStore.fourCorners[currentFourCorner]))
				// Only the first header of the requested corner becomes the start slide.
				if (pendingSlide.fourCorner != null && currentSlideIndex == -1
					&& pendingSlide.fourCorner!!.pk == currentFourCorner) {
					currentSlideIndex = tempSlides.size - 1
				}
			}
			// Segment changes are tracked apart from corner changes, so a corner header is
			// followed by a segment header whenever the segment number also changes.
			if (question.segment != currentSegment) {
				currentSegment = question.segment
				tempSlides.add(Slide(segment = question.segment_))
			}
			tempSlides.add(Slide(question = question))
		}
		// The note slide is always last and edits the report's own comment. A pending note selects
		// it only if no four-corner match already chose a start slide.
		tempSlides.add(Slide(note = reportSource.comment))
		if (currentSlideIndex == -1 && pendingSlide.note != null) {
			currentSlideIndex = tempSlides.size - 1
		}
		// A corner with no questions in this report opens at the first slide.
		if (currentSlideIndex == -1) currentSlideIndex = 0
		this.slides = tempSlides

		atvSlideable = view.findViewById(R.id.atv_slideable)

		llCursor = view.findViewById(R.id.ll_question_cursor)

		llTracker = view.findViewById(R.id.ll_question_tracker)

		vpSlides = view.findViewById(R.id.vp_slides)
		// Setting currentItem after the adapter is attached and before the listener is added opens
		// on the chosen slide without running onPageSelected for it.
		vpSlides.adapter = SlidesAdapter(childFragmentManager)
		vpSlides.currentItem = currentSlideIndex
		vpSlides.addOnPageChangeListener(SlideChangeListener())

		// Width 0 with weight 1 gives each question an equal share of the strip's width.
		val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)

		// Both strips follow the order of reportSource.questions, not the sorted slide order;
		// showSlide and onScoreChanged find a cell by indexOf in this same list.
		for (i in 0 until reportSource.questions.size) {
			val question = reportSource.questions[i]

			View(context).run {
				layoutParams = lp
				setBackgroundColor(Color.TRANSPARENT)
				llCursor.addView(this)
			}

			View(context).run {
				layoutParams = lp
				setBackgroundColor(Color.TRANSPARENT)
				llTracker.addView(this)
				// Questions already scored when the screen opens start green.
				if (question.score != Question.SCORE_INVALID) {
					setBackgroundColor(Color.GREEN)
				}
			}
		}
	}
	
	/**
	 * Finds the tracker cell by the question's position in reportSource.questions.
	 */
	override fun onScoreChanged(question: Question) {
		llTracker.getChildAt(reportSource.questions.indexOf(question)).setBackgroundColor(Color.GREEN)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.help -> {
				// Uses the pager's current item, so the help text matches the page on screen.
				val (header, content, fourCornerColor) =
					buildDecor(slides[vpSlides.currentItem])
				val helpFragment = HelpFragment().apply {
					this.header = header ?: "Not Found"
					this.content = content ?: "-"
					this.bgColor = fourCornerColor ?: "#FFF"
					this.compact = true
					this.alignment = 1
				}
				if (activity != null) {
					FragmentHelper.showFragment(activity!!, helpFragment, 0, FragmentHelper.slideAnimations, false)
				}
				return true
			}
		}
		return false
	}

	/**
	 * Applies a slide's Decor to the floating text, the toolbar and the help icon, and moves the
	 * white cursor to the slide's question; header and note slides leave the cursor where it was.
	 */
	private fun showSlide(index: Int) {
		val slide = slides[index]
		val (header, content, fourCornerColor, contentColor) = buildDecor(slide)
		atvSlideable.setTextColor(ColorUtils.parseColor(contentColor!!))
		activity?.let {
			TextHelper.setToolbarStyle(it as MainActivity, header!!, fourCornerColor!!)
		}
		helpMenuItem?.let {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				it.iconTintList = ColorStateList.valueOf(ColorUtils.parseColor(fourCornerColor))
			} else {
				it.icon!!.setTintList(ColorStateList.valueOf(ColorUtils.parseColor(fourCornerColor!!)))
			}
		}
		if (slide.question != null) {
			val cursorIndex = reportSource.questions.indexOf(slide.question)
			llCursor.getChildAt(lastCursorIndex).setBackgroundColor(Color.TRANSPARENT)
			llCursor.getChildAt(cursorIndex).setBackgroundColor(Color.WHITE)
			lastCursorIndex = cursorIndex
		}
		currentSlideIndex = index
	}

	/**
	 * Picks decoration from the first set field in the order fourCorner, segment, question, note.
	 * Corner slides use the corner's red-flag hint, and segment and question slides use the
	 * segment's blue-flag hint. A question slide's content color is colorPrimaryLight rather than
	 * the corner color.
	 */
	private fun buildDecor(slide: Slide): Decor {
		if (slide.fourCorner != null) {
			val fourCorner = slide.fourCorner
			return Decor(fourCorner?.title ?: "Not available",
				FootballDataStore.findRedFlag(fourCorner!!, reportSource)?.hint ?: "-",
				fourCorner.color ?: "#ffffff",
				fourCorner.color ?: "#ffffff")
		} else if (slide.segment != null) {
			val segment = slide.segment
			return Decor(segment?.title ?: "Not available",
				FootballDataStore.findBlueFlag(segment!!, reportSource)?.hint ?: "-",
				segment.fourCorner_?.color ?: "#ffffff",
				segment.fourCorner_?.color ?: "#ffffff")
		} else if (slide.question != null) {
			val question = slide.question
			val segment = question?.segment_
			if (segment != null) {
				return Decor(segment.title ?: "Not available",
					FootballDataStore.findBlueFlag(segment, reportSource)?.hint ?: "-",
					segment.fourCorner_?.color ?: "#000000",
					"#${Integer.toHexString(resources.getColor(R.color.colorPrimaryLight, null))}")
			}
		}
		// A question slide without a segment falls through to the note check
		if (slide.note != null) {
			val color = "#${Integer.toHexString(resources.getColor(R.color.colorHeaderBackground, null))}"
			return Decor(getString(R.string.comment_help_title),
				getString(R.string.comment_help_text),
				color, color)
		}
		// Slides matching none of the cases above get dash placeholders and white colors.
		return Decor("-", "-", "#ffffff", "#ffffff")
	}

	/**
	 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown page's fragment resumed; its
	 * neighbours stay at most started.
	 */
	private inner class SlidesAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
		override fun getCount(): Int {
			return slides.size
		}

		override fun getItem(position: Int): Fragment {
			val slide = slides[position]
			// Question slides also receive the completed flag; header and note slides become a
			// SlideFragment.
			return if (slide.question != null) {
				SlideQuestionFragment.newInstance(slide.fourCorner, slide.segment, slide.question!!, reportSource.isCompleted())
			} else {
				SlideFragment.newInstance(slide.fourCorner, slide.segment, slide.note)
			}
	    }
	}

	private inner class SlideChangeListener : ViewPager.OnPageChangeListener {
		/**
		 * Each selection updates the decoration first, then shows the completion dialog on a
		 * completed report while canPromptCompletion holds, then shows the help menu only on
		 * question slides.
		 */
		override fun onPageSelected(position: Int) {
			showSlide(position)
				if (canPromptCompletion) {
					if (reportSource.isCompleted()) {
						context?.let {
							val title = getString(R.string.reportsource_completed)
							val message = getString(R.string.continue_browsing)
							// Converts 16 dp to pixels, for example 32 px at density 2.0.
							val paddingPx: Int = Math.round(it.resources.displayMetrics.density * 16)
							val titleView = TextView(it).apply {
								text = title
								textSize = 20f
								setTypeface(typeface, Typeface.BOLD_ITALIC)
								setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
							}
							val messageView = TextView(it).apply {
								text = message
								textSize = 16f
								setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
							}
							val wrapper = LinearLayout(it).apply {
								orientation = LinearLayout.VERTICAL
								addView(titleView)
								addView(messageView)
							}
							// Yes stops further prompts and No pops the back stack to leave this
							// screen; cancelling keeps canPromptCompletion set, so the next page
							// change asks again.
							AlertDialog.Builder(it).apply {
								setCancelable(true)
								setView(wrapper)
								setPositiveButton("OK", null)
								setPositiveButton(R.string.yes, DialogClickListener(0))
								setNegativeButton(R.string.no, DialogClickListener(1))
							}.also { b ->
								b.create().show()
							}
						}
					}
				}

			setHasOptionsMenu(slides[currentSlideIndex].question != null)
		}

		/**
		 * While an input method is active, any drag hides the soft keyboard; with no focused view,
		 * a new detached View supplies the window token.
		 */
		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			activity?.let {
				val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
				if (imm != null && imm.isActive) {
					val view = it.currentFocus ?: View(it)
					(it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
				}
			}
		}

		/**
		 * Any change of scroll state hides the floating text view; showSlide only recolors it and
		 * does not show it again.
		 */
		override fun onPageScrollStateChanged(state: Int) {
			atvSlideable.visibility = View.GONE
		}

		/**
		 * buttonIndex 0 is the yes button and 1 the no button, as wired in onPageSelected.
		 */
		private inner class DialogClickListener(private val buttonIndex: Int) : DialogInterface.OnClickListener {

			override fun onClick(dialog: DialogInterface, whichButton: Int) {
				when (buttonIndex) {
					0 -> {
						canPromptCompletion = false
					}
					1 -> {
						activity!!.supportFragmentManager.popBackStack()
					}
					else -> throw NullPointerException()
				}
			}
		}
	}

	/**
	 * Each slide built in onViewCreated sets exactly one field; the adapter and buildDecor choose
	 * the page type and colors by which field is set.
	 */
	data class Slide(
		var fourCorner: FourCorner? = null,
		var segment: Segment? = null,
		var question: Question? = null,
		var note: Note? = null
	)

	/**
	 * Colors are strings parsed by ColorUtils.parseColor; fourCornerColor styles the toolbar and
	 * help icon, and contentColor styles the floating text.
	 */
	data class Decor(
		val header: String,
		val content: String,
		val fourCornerColor: String,
		val contentColor: String
	)

	companion object {
		/**
		 * Shared by all instances: newInstance stores the requested start slide here and
		 * onViewCreated reads it, so newInstance must run before the view is created; nothing here
		 * clears it.
		 */
		var pendingSlide = Slide()
		fun newInstance(fourCorner: FourCorner? = null, note: Note? = null): ReportQuestionFragment {
			val fragment = ReportQuestionFragment()
			pendingSlide = Slide().apply {
				this.fourCorner = fourCorner
				this.note = note
			}
			return fragment
		}
	}
}
