/*
 * Builds the HandleInvocationsFromAdViewer service by looking up sixteen collaborators in the
 * shared ServicesRegistry and passing them to ServiceProvider.provideGetAndroidExposureUseCase.
 * The class implements Function0, so the registry or any caller can hold it as a plain factory,
 * and the lookups run only when invoke is called. Several inputs come from sibling providers in
 * this package, such as DeviceInfoRepository from DeviceInfoRepositoryProvider and IsOMActivated
 * from IsOmActivatedProvider. Those have to resolve before this provider can produce a value.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.CacheFile
import com.unity3d.ads.core.domain.GetAndroidAdPlayerContext
import com.unity3d.ads.core.domain.GetIsFileCache
import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer
import com.unity3d.ads.core.domain.HandleOpenUrl
import com.unity3d.ads.core.domain.Refresh
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.SendPrivacyUpdateRequest
import com.unity3d.ads.core.domain.events.GetOperativeEventApi
import com.unity3d.ads.core.domain.om.GetOmData
import com.unity3d.ads.core.domain.om.IsOMActivated
import com.unity3d.ads.core.domain.om.OmFinishSession
import com.unity3d.ads.core.domain.om.OmImpressionOccurred
import com.unity3d.ads.core.domain.om.OmInteraction

/**
 * Holds only the registry reference. All wiring lives in invoke, so the set and order of
 * dependencies can change there without touching the code that registers or calls this provider.
 */
internal class GetAndroidExposureUseCaseProvider(
    private val registry: ServicesRegistry,
) : Function0<HandleInvocationsFromAdViewer> {
    /**
     * The provider and factory names speak of an exposure use case, but the value returned is
     * typed HandleInvocationsFromAdViewer, and that is the type other code receives from invoke.
     */
    override fun invoke(): HandleInvocationsFromAdViewer {
        // Kotlin evaluates these arguments left to right, so the lookups run in the listed order.
        // The order is: ad player context, operative event API, refresh, URL opening, the session,
        // device info and campaign repositories, the privacy update and diagnostic senders, the
        // two file cache services, and then the five om-package services. The arguments are
        // positional, so any addition or reordering here must mirror the parameter list of
        // provideGetAndroidExposureUseCase. Each as cast throws ClassCastException if the registry
        // hands back an object of another type.
        return ServiceProvider.provideGetAndroidExposureUseCase(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetAndroidAdPlayerContext::class,
                )
            ) as GetAndroidAdPlayerContext,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetOperativeEventApi::class,
                )
            ) as GetOperativeEventApi,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = Refresh::class,
                )
            ) as Refresh,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = HandleOpenUrl::class,
                )
            ) as HandleOpenUrl,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DeviceInfoRepository::class,
                )
            ) as DeviceInfoRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = CampaignRepository::class,
                )
            ) as CampaignRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SendPrivacyUpdateRequest::class,
                )
            ) as SendPrivacyUpdateRequest,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SendDiagnosticEvent::class,
                )
            ) as SendDiagnosticEvent,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = CacheFile::class,
                )
            ) as CacheFile,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetIsFileCache::class,
                )
            ) as GetIsFileCache,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = OmInteraction::class,
                )
            ) as OmInteraction,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = OmFinishSession::class,
                )
            ) as OmFinishSession,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = OmImpressionOccurred::class,
                )
            ) as OmImpressionOccurred,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetOmData::class,
                )
            ) as GetOmData,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = IsOMActivated::class,
                )
            ) as IsOMActivated,
        )
    }
}
