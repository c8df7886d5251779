/*
 * Converts a stream of raw CategoryData into Category objects as an Rx Transformer. The Builder's
 * flags decide which filters the constructor puts into two immutable lists. Subcategory filters
 * run inside DataConverter before each BaseCategory is built. Category filters then run on the
 * built categories, so a category-level check such as the empty test sees the subcategories left
 * after filtering.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.impl.BaseSubcategory;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class CategoryConverter implements Observable.Transformer<CategoryData, Category> {

    /**
     * A builder left at its defaults adds no filters, so this converter only converts.
     */
    public static final CategoryConverter DEFAULT_CONVERTER = new CategoryConverter(new Builder());

    private static final CategoryFilter FILTER_DEAD_CATEGORIES = new CategoryFilter() {
        @Override
        public Boolean call(Category category) {
            // categories of type 5 are kept even when not live
            return category.isLive() || category.getType() == 5;
        }
    };

    /**
     * This runs after subcategory filtering, so a category whose subcategories were all removed is
     * dropped.
     */
    private static final CategoryFilter FILTER_EMPTY_CATEGORIES = new CategoryFilter() {
        @Override
        public Boolean call(Category category) {
            return !category.getSubcategories().isEmpty();
        }
    };

    private static final SubcategoryFilter FILTER_UNKNOWN_SUBCATEGORY_TYPES = new SubcategoryFilter() {
        @Override
        public Boolean call(SubcategoryData subcategoryData) {
            // Raw type values that SubcategoryType does not recognise map to UNKNOWN and are
            // dropped.
            SubcategoryType type = SubcategoryType.getType(subcategoryData.getType());
            return !SubcategoryType.UNKNOWN.equals(type);
        }
    };

    private static final SubcategoryFilter FILTER_DEAD_SUBCATEGORIES = new SubcategoryFilter() {
        @Override
        public Boolean call(SubcategoryData subcategoryData) {
            // The raw live value is interpreted by StringUtils.testIntegerTruth.
            return StringUtils.testIntegerTruth(subcategoryData.getLive());
        }
    };

    private static final SubcategoryFilter FILTER_UNSUPPORTED_RADAR_SUBCATEGORIES = new SubcategoryFilter() {
        @Override
        public Boolean call(SubcategoryData subcategoryData) {
            SubcategoryType type = SubcategoryType.getType(subcategoryData.getType());
            // Drops every RADAR subcategory when enabled, independent of the device filter.
            return !SubcategoryType.RADAR.equals(type);
        }
    };

    private final List<CategoryFilter> categoryFilters;
    private final DataConverter converter;

    private CategoryConverter(Builder builder) {
        ImmutableList.Builder<CategoryFilter> catFilterBuilder = ImmutableList.builder();
        ImmutableList.Builder<SubcategoryFilter> subcatFilterBuilder = ImmutableList.builder();
        // A single dead flag enables both the category-level and the subcategory-level liveness
        // filters.
        if (builder.filterDead) {
            catFilterBuilder.add(FILTER_DEAD_CATEGORIES);
            subcatFilterBuilder.add(FILTER_DEAD_SUBCATEGORIES);
        }
        if (builder.filterEmpty) {
            catFilterBuilder.add(FILTER_EMPTY_CATEGORIES);
        }
        if (builder.filterUnknown) {
            subcatFilterBuilder.add(FILTER_UNKNOWN_SUBCATEGORY_TYPES);
        }
        // The supported device list is folded into one bit mask at construction time, not on each
        // item.
        if (!builder.filterSupported.isEmpty()) {
            int supportedDevices = BaseSubcategory.convertDevicesToMask(builder.filterSupported);
            subcatFilterBuilder.add(FILTER_DEVICE_TYPE(supportedDevices));
        }
        if (builder.filterRadar) {
            subcatFilterBuilder.add(FILTER_UNSUPPORTED_RADAR_SUBCATEGORIES);
        }
        // After construction both lists are immutable, so one converter instance can be composed
        // into many streams.
        categoryFilters = catFilterBuilder.build();
        converter = new DataConverter(subcatFilterBuilder.build());
    }

    @Override
    public Observable<Category> call(Observable<CategoryData> categoryDataObservable) {
        // Each CategoryData becomes exactly one Category; the category filters are then chained in
        // list order, with the dead check before the empty check.
        Observable<Category> result = categoryDataObservable
                .flatMap(converter);
        for (CategoryFilter filter : categoryFilters) {
            result = result.filter(filter);
        }
        return result;
    }

    private static SubcategoryFilter FILTER_DEVICE_TYPE(final int supported) {
        return new SubcategoryFilter() {
            @Override
            public Boolean call(SubcategoryData subcategoryData) {
                int devices = BaseSubcategory.convertDevicesToMask(subcategoryData.getDevices());
                // Keeps a subcategory when its device mask shares at least one bit with the
                // supported mask. For example, supported 0b011 against devices 0b100 gives 0 and
                // the subcategory is dropped, while devices 0b110 gives 0b010 and it is kept.
                return (supported & devices) != 0;
            }
        };
    }

    private interface SubcategoryFilter extends Func1<SubcategoryData, Boolean> {
    }

    private interface CategoryFilter extends Func1<Category, Boolean> {
    }

    private static Func1<List<SubcategoryData>, Category> CONVERT_CATEGORY_DATA(final CategoryData data) {
        return new Func1<List<SubcategoryData>, Category>() {
            @Override
            public Category call(List<SubcategoryData> subcats) {
                // The category takes its own fields from the original data and only the filtered
                // subcategory list.
                return new BaseCategory(data, subcats);
            }
        };
    }

    private static class DataConverter implements Func1<CategoryData, Observable<Category>> {

        private final List<SubcategoryFilter> filters;

        public DataConverter(List<SubcategoryFilter> filters) {
            this.filters = filters;
        }

        @Override
        public Observable<Category> call(CategoryData data) {
            Observable<SubcategoryData> subcats = Observable.from(data.getSubcategories());
            for (SubcategoryFilter filter : filters) {
                subcats = subcats.filter(filter);
            }
            // toList emits one list even when every subcategory was filtered out, so each input
            // still yields one Category, possibly with no subcategories.
            return subcats.toList().map(CONVERT_CATEGORY_DATA(data));
        }
    }

    public static class Builder {

        private boolean filterDead = false;
        private boolean filterEmpty = false;
        private boolean filterUnknown = false;
        private boolean filterRadar = false;
        /**
         * An empty list leaves device filtering off.
         */
        private List<String> filterSupported = Collections.emptyList();

        public Builder filterDead(boolean filter) {
            filterDead = filter;
            return this;
        }

        public Builder filterEmpty(boolean filter) {
            filterEmpty = filter;
            return this;
        }

        public Builder filterDeviceTypes(@Subcategory.SupportTag String... types) {
            // Replaces any earlier list; calling it with no types disables device filtering, and
            // Guava rejects null entries.
            filterSupported = ImmutableList.copyOf(types);
            return this;
        }

        public Builder filterUnknown(boolean filter) {
            filterUnknown = filter;
            return this;
        }

        public Builder filterUnsupportedRadar(boolean filter) {
            filterRadar = filter;
            return this;
        }

        public CategoryConverter build() {
            // The converter reads the flags only here, so later builder changes do not affect
            // converters already built.
            return new CategoryConverter(this);
        }
    }
}
