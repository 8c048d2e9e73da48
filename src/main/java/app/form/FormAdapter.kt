/*
 * Drives an editable form in a RecyclerView. Each FormItem row is bound by its type, and tapping
 * an enabled row of type 1 to 5 opens its editor. Every edit, whether typed, picked or dated, is
 * written back into the FormItem and reported to the FormCallback, which gets the new isValid each
 * time. A row that depends on another row checks its enabled state again only when it is rebound.
 */
package app.form

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.fragment.FragmentHelper
import app.fragment.ImagePicker
import app.loader.FootballApi
import app.widget.SimpleTextWatcher
import com.qualelia.footballsession.goalkeeper.R
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Locale

/**
 * Form rows by FormItem.type: 0 text, 1 option list, 2 linked screen, 3 note, 4 date, 5 photo,
 * 6 phone, 7 info text. The view type is the row type. While isEditing is false every row is
 * read-only; a disabled row or one whose dependency row is still empty can't be changed either.
 */
class FormAdapter(
    context: Context,
    items: MutableList<FormItem>,
    private val callback: FormCallback,
    var isEditing: Boolean
) : NoteAdapter<FormItem>(context, items) {

    /** True when every required row has a value. */
    val isValid: Boolean
        get() = items.all { !it.required || !it.field.isNullOrBlank() }

    /**
     * Takes the first row with exactly this label, so if labels repeat, a dependency resolves to
     * the first of them.
     */
    fun findItem(label: String): FormItem? = items.firstOrNull { it.label == label }

    /**
     * A row with a dependency ignores its own disabled flag and becomes enabled once the named row
     * is non-blank. An unknown label keeps it disabled. Example: with isEditing true and
     * dependency "Club", the row opens only after Club has a value.
     */
    private fun isEnabled(item: FormItem): Boolean = isEditing &&
            if (item.dependency.isBlank()) !item.disabled else !findItem(item.dependency)?.field.isNullOrBlank()

    /** Picks from an option list: the screen handles the choice, then the list closes. */
    private val optionListener = object : OptionListener {
        override fun onOptionClick(slot: Slot) {
            callback.onOptionSelected(slot)
            callback.onValidityChanged(isValid)
            // Rebinding every row lets the dependants of the changed row update their enabled
            // state.
            notifyDataSetChanged()
            // Expects context to be a FragmentActivity. It pops whatever back-stack entry is on
            // top.
            FragmentHelper.popTop((context as FragmentActivity).supportFragmentManager)
        }

        override fun formatLabel(slot: Slot): String = callback.getOptionLabel(slot) ?: slot.value.toString()
    }

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        FormViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.i_form, viewGroup, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is FormViewHolder) return
        val item = items[position]
        val enabled = isEnabled(item)
        val isInput = item.type == 0 || item.type == 6
        holder.labelView.text = item.label
        // Types 0 and 6 are edited in place, type 5 shows only the photo, and every other type
        // shows the value text.
        holder.inputView.visibility = if (isInput) View.VISIBLE else View.GONE
        holder.valueView.visibility = if (isInput || item.type == 5) View.GONE else View.VISIBLE
        holder.photoView.visibility = if (item.type == 5) View.VISIBLE else View.GONE
        // The old watcher must come off before setText. Otherwise, on a recycled holder, it would
        // fire and write this row's text into the previous row's item.
        holder.inputView.removeTextChangedListener(holder.watcher)
        // The click handler is cleared so a recycled holder never keeps the previous row's
        // handler. It is set again at the end for enabled rows only.
        holder.itemView.setOnClickListener(null)
        holder.valueView.hint = item.hint.orEmpty().ifEmpty { item.title }
        holder.valueView.isEnabled = enabled
        when (item.type) {
            0, 6 -> {
                holder.inputView.inputType = if (item.type == 6) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT
                // setText runs before the new watcher is attached, so binding a row does not count
                // as an edit.
                holder.inputView.setText(item.field)
                holder.inputView.hint = item.hint
                holder.inputView.isEnabled = enabled
                // Typed text is kept in the row and reported like a picked option.
                holder.watcher = object : SimpleTextWatcher() {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        item.field = s.toString()
                        // The slot's index is the holder's current adapter position, which is
                        // RecyclerView.NO_POSITION (-1) once the row has been removed.
                        callback.onOptionSelected(Slot().apply { value = item.field; index = holder.adapterPosition })
                        callback.onValidityChanged(isValid)
                    }
                }
                holder.inputView.addTextChangedListener(holder.watcher)
            }
            3 -> holder.valueView.text = item.note?.text
            5 -> {
                val bitmap = item.imagePicker?.bitmap
                // A newly picked bitmap takes priority over the stored photoUrl. With neither, the
                // profile icon is shown.
                when {
                    bitmap != null -> holder.photoView.setImageBitmap(bitmap)
                    !item.photoUrl.isNullOrBlank() -> Picasso.get().load(FootballApi.buildUrl(item.photoUrl)).placeholder(R.drawable.ic_profile).into(holder.photoView)
                    else -> holder.photoView.setImageResource(R.drawable.ic_profile)
                }
            }
            else -> holder.valueView.text = item.field
        }
        // Types 0 and 6 get no row click because they are edited inline. Type 7 and any unknown
        // type never open.
        if (enabled && item.type in 1..5) {
            holder.itemView.setOnClickListener { open(item, holder.adapterPosition) }
        }
    }

    private fun open(item: FormItem, position: Int) {
        when (item.type) {
            1 -> callback.showFragment(
                OptionsFragment.instance(item.options ?: listOf<Any>(), item.title, optionListener, item.helpText)
                    .apply { setSelectedPosition(position) })
            // The same destination instance is shown on every tap. A null destination does
            // nothing.
            2 -> item.destination?.let {
                (it as? ItemSelectListener)?.setSelectedPosition(position)
                callback.showFragment(it)
            }
            3 -> item.note?.let { callback.showFragment(NoteEditorFragment.newInstance(it)) }
            4 -> pickDate(item, position)
            5 -> item.imagePicker?.let {
                // The callback is replaced on each tap, so only the last row tapped is refreshed.
                // Rebinding then reads the picker's bitmap.
                it.callback = object : ImagePicker.Callback {
                    override fun onResult(hasItem: Boolean, bitmap: Bitmap?) {
                        notifyItemChanged(position)
                    }
                }
                it.pickImage()
            }
        }
    }

    /** Dates are shown and kept in the UK FULL style, e.g. "Monday, 1 January 2001". */
    private fun pickDate(item: FormItem, position: Int) {
        val format = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK)
        val calendar = Calendar.getInstance()
        try {
            // A null or unparsable field leaves the calendar on the current date, so the dialog
            // opens there.
            item.field?.let { calendar.time = format.parse(it) }
        } catch (e: ParseException) {
        }
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            item.field = format.format(calendar.time)
            notifyItemChanged(position)
            callback.onValidityChanged(isValid)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The same holder serves every row type. Binding switches the input, value and photo views on
     * and off.
     */
    class FormViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: TextView = view.findViewById(R.id.tv_label)
        val valueView: TextView = view.findViewById(R.id.tv_value)
        val inputView: EditText = view.findViewById(R.id.et_value)
        val photoView: ImageView = view.findViewById(R.id.iv_photo)
        var watcher: SimpleTextWatcher? = null
    }
}
