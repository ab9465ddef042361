package com.library.misano.paywall

/**
 * Exception thrown when attempting to use a paywall provider operation
 * but no paywall provider module is configured.
 */
class PaywallProviderNotConfiguredException : Exception(
    "No paywall provider configured. Add a paywall provider module dependency " +
    "(e.g., misano-paywall-fenteno or misano-paywall-revenuecat) " +
    "and configure it using MisanoSDK.Builder().setPaywallProvider()"
)
