package util.text

import android.text.Editable
import app.util.getPeriodText
import com.android.billingclient.api.SkuDetails

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

/** The subscription period shown after the price, e.g. "/ year". */
fun formatPrice(sku: SkuDetails): String = sku.getPeriodText()
