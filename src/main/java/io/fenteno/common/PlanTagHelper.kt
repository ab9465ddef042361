/*
 * Fills placeholders of the form {{NAME}} or {{NAME(planId, comparePlanId, offerId)}} in display
 * text with price and duration values from a plan. parse first turns every countdown tag into "0".
 * It then walks each tag found in the original text, resolves the plan and offer that tag should
 * use, and swaps the tag's literal text for the plan's localized value. A final pass replaces any
 * tag still left with "-", so unresolved tags never show their raw braces.
 */
package io.fenteno.common

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlin.math.roundToInt

internal object PlanTagHelper {
    /**
     * Rounds to the nearest whole number for the duration tags, e.g. 2.6 days gives "3"; a null
     * duration gives an empty string.
     */
    private fun numberText(value: Double?): String = value?.roundToInt()?.toString().orEmpty()

    /**
     * plan and storeOfferId are the fallbacks for tags that name no plan or offer of their own;
     * when both are null, only tags whose own plan parameter resolves get filled.
     */
    internal suspend fun parse(text: String, plan: PLYPlan? = null, storeOfferId: String? = null): String {
        // The loop below matches tags in the original text, so countdown tags are still visited,
        // but their text is already gone from parsedText and replacing it changes nothing.
        var parsedText = "\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex().replace(text, "0")

        "\\{\\{([^(}]*)(?:\\(([^)]*)?\\))?\\}\\}".toRegex()
            .findAll(text)
            .forEach { matchResult ->

                val parameters = matchResult.groupValues.getOrNull(2)?.split(",")

                // Parameters are positional: plan id, comparison plan id, store offer id. A tag
                // without parentheses still has group 2 as an empty string, so planIdParam is ""
                // rather than null.
                val planIdParam = parameters?.getOrNull(0)?.trim()
                val comparePlanIdParam = parameters?.getOrNull(1)?.trim()
                val storeOfferIdParam = parameters?.getOrNull(2)?.trim()

                // Plans are looked up only once store products are available; otherwise the tag
                // falls back to the passed plan.
                val planFromParameter = planIdParam?.let {
                    if (PLYProductsManager.hasStoreProducts()) {
                        Fenteno.plan(it)
                    } else {
                        null
                    }
                }
                // Plan and offer given in a tag apply to that tag only
                val previousPlan = plan
                val parsedPlan = planFromParameter
                val previousStoreOfferId = storeOfferId
                // An offer parameter is resolved as a promo offer, first on the tag's plan and
                // then on the passed plan. If neither has it, or no offer parameter is given, the
                // passed storeOfferId is used.
                val parsedStoreOfferId = storeOfferIdParam?.let {
                    parsedPlan?.getPromoOffer(it)?.storeOfferId
                        ?: previousPlan?.getPromoOffer(it)?.storeOfferId
                } ?: previousStoreOfferId

                val planParsedFromParameter = comparePlanIdParam?.let {
                    if (PLYProductsManager.hasStoreProducts()) {
                        Fenteno.plan(it)
                    } else {
                        null
                    }
                }

                // Comparison tags need two plans. Unless both the tag plan and the compare plan
                // resolved, the passed plan becomes the base and, below, the tag plan is what it
                // is compared against. E.g. with passed plan p, {{DISCOUNT_PERCENTAGE(a)}}
                // computes p against a, while {{DISCOUNT_PERCENTAGE(a,b)}} computes a against b.
                // Other tags use the tag plan, else the passed plan.
                matchResult.groupValues.getOrNull(1)?.let { tagContent ->

                    @Suppress("NAME_SHADOWING") val plan = when (tagContent) {
                        "DISCOUNT_PERCENTAGE", "RAISE_PERCENTAGE", "PRICE_COMPARISON", "PERCENTAGE_COMPARISON" ->
                            if ((parsedPlan == null || planParsedFromParameter == null) && previousPlan != null)
                                previousPlan
                            else
                                parsedPlan

                        else -> parsedPlan ?: previousPlan
                    }

                    // With no plan the tag stays in the text, and the final pass turns it into
                    // "-".
                    plan?.let {

                        @Suppress("NAME_SHADOWING") val planParsedFromParameter =
                            planParsedFromParameter ?: parsedPlan

                        // Values need a store product; without one, or for an unknown tag name,
                        // the tag becomes "-". INTRO_ and TRIAL_ tags map to the same calls.
                        val value =
                            if (it.storeProduct != null)
                                when (tagContent) {
                                    "PRICE" -> it.localizedFullPrice()
                                    "AMOUNT" -> it.localizedPrice()
                                    "PERIOD" -> it.localizedPeriod()
                                    "MONTHLY_AMOUNT" -> it.monthlyEquivalentPrice()
                                    "WEEKLY_AMOUNT" -> it.weeklyEquivalentPrice()
                                    "QUARTERLY_AMOUNT" -> it.quarterlyEquivalentPrice()
                                    "YEARLY_AMOUNT" -> it.yearlyEquivalentPrice()
                                    "DAILY_AMOUNT" -> it.dailyEquivalentPrice()
                                    "INTRO_AMOUNT" -> it.localizedIntroductoryPrice(offerId = parsedStoreOfferId)
                                    "TRIAL_AMOUNT" -> it.localizedIntroductoryPrice(offerId = parsedStoreOfferId)
                                    "DISCOUNT_PERCENTAGE" -> it.discountPercentage(planParsedFromParameter)
                                    "RAISE_PERCENTAGE" -> it.raisePercentage(planParsedFromParameter)
                                    "PRICE_COMPARISON" -> it.priceDifference(planParsedFromParameter)
                                    "PERCENTAGE_COMPARISON" -> it.priceDifferencePercentage(
                                        planParsedFromParameter
                                    )

                                    "INTRO_DISCOUNT_PERCENTAGE" -> it.introDiscountPercentage(
                                        offerId = parsedStoreOfferId
                                    )

                                    "INTRO_PRICE_COMPARISON" -> it.introPriceComparison(parsedStoreOfferId)
                                    "TRIAL_DISCOUNT_PERCENTAGE" -> it.introDiscountPercentage(
                                        offerId = parsedStoreOfferId
                                    )

                                    "TRIAL_PRICE_COMPARISON" -> it.introPriceComparison(
                                        parsedStoreOfferId
                                    )

                                    "DURATION" -> it.localizedDuration()
                                    "DAYS_DURATION" -> numberText(it.durationInDays())
                                    "WEEKS_DURATION" -> numberText(it.durationInWeeks())
                                    "MONTHS_DURATION" -> numberText(it.durationInMonths())
                                    "QUARTERS_DURATION" -> numberText(it.durationInQuarters())
                                    "YEARS_DURATION" -> numberText(it.durationInYears())
                                    "INTRO_PRICE" -> it.introPriceForTag(parsedStoreOfferId)
                                    "TRIAL_PRICE" -> it.introPriceForTag(parsedStoreOfferId)
                                    "INTRO_DURATION" -> it.introDurationForTag(parsedStoreOfferId)
                                    "TRIAL_DURATION" -> it.introDurationForTag(parsedStoreOfferId)
                                    "INTRO_PERIOD" -> it.localizedIntroductoryPeriod(parsedStoreOfferId)
                                    "TRIAL_PERIOD" -> it.localizedIntroductoryPeriod(parsedStoreOfferId)
                                    "INTRO_MONTHS_DURATION" -> numberText(it.introDurationInMonths(offerId = parsedStoreOfferId))
                                    "INTRO_DAYS_DURATION" -> numberText(it.introDurationInDays(offerId = parsedStoreOfferId))
                                    "INTRO_WEEKS_DURATION" -> numberText(it.introDurationInWeeks(offerId = parsedStoreOfferId))
                                    "INTRO_YEARS_DURATION" -> numberText(it.introDurationInYears(offerId = parsedStoreOfferId))
                                    "INTRO_QUARTERS_DURATION" -> numberText(it.introDurationInQuarters(offerId = parsedStoreOfferId))
                                    "TRIAL_MONTHS_DURATION" -> numberText(it.introDurationInMonths(offerId = parsedStoreOfferId))
                                    "TRIAL_DAYS_DURATION" -> numberText(it.introDurationInDays(offerId = parsedStoreOfferId))
                                    "TRIAL_WEEKS_DURATION" -> numberText(it.introDurationInWeeks(offerId = parsedStoreOfferId))
                                    "TRIAL_YEARS_DURATION" -> numberText(it.introDurationInYears(offerId = parsedStoreOfferId))
                                    "TRIAL_QUARTERS_DURATION" -> numberText(
                                        it.introDurationInQuarters(
                                            offerId = parsedStoreOfferId
                                        )
                                    )

                                    else -> "-"
                                }
                            else "-"

                        // String.replace swaps every occurrence of the tag's exact text, so a
                        // repeated tag is filled in one go and its later matches change nothing
                        // more.
                        parsedText = parsedText.replace(matchResult.value, value)
                    }
                }
            }

        // Catches tags left unfilled, such as those whose plan could not be resolved, and replaces
        // each with "-".
        return "\\{\\{[^}]*\\}\\}".toRegex()
            .replace(parsedText, "-")
    }
}
