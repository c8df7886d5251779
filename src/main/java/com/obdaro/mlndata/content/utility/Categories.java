/*
 * Function constants and filter factories for Category and Subcategory objects, in both RxJava
 * Func1 and Guava Function form. They flatten categories into their subcategories and select
 * categories by numeric type or by ID inside Observable pipelines.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Func1;

public enum Categories {;

    /**
     * For use with flatMap: emits each subcategory of a category as a separate item.
     */
    public static final Func1<Category, Observable<Subcategory>> TO_SUBCATEGORIES = new Func1<Category, Observable<Subcategory>>() {
        @Override
        public Observable<Subcategory> call(Category category) {
            return Observable.from(category.getSubcategories());
        }
    };

    /**
     * The Guava counterpart of TO_SUBCATEGORIES; it returns the Iterable directly, for use with
     * Guava collection transforms.
     */
    public static Function<Category, Iterable<Subcategory>> TO_SUBCATS = new Function<Category , Iterable<Subcategory>>() {
        @Override
        public Iterable<Subcategory> apply(final Category input) {
            return input.getSubcategories();
        }
    };


    public static Func1<Category, Boolean> getTypeFilter(final @Category.CategoryType int type){
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // Null categories are rejected, and the type is matched by plain int equality.
                return (category != null && type == category.getType());
            }
        };
    }

    public static Func1<Category, Boolean> getIdFilter(@NotNull final String id){
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // Matches by exact, case-sensitive ID equality; null categories never match.
                return (category != null && category.getId().equals(id));
            }
        };
    }
}
