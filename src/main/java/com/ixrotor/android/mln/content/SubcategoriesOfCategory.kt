/*
 * Lazily sequences a category's subcategories. A null category throws NullPointerException through
 * the !! operator.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory

internal object SubcategoriesOfCategory : (Category?) -> Sequence<Subcategory> {
    override fun invoke(category: Category?) = category!!.subcategories.asSequence()
}
