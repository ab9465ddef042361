package com.library.misano

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

/**
 * Модификатор для отслеживания кликов на кнопках (Compose)
 */
fun Modifier.trackClick(
    buttonId: String,
    navController: NavController? = null, // Делаем опциональным
    onClick: () -> Unit
): Modifier {
    // then() appends the clickable to the existing chain, so modifiers already applied are kept.
    return this.then(
        Modifier.clickable {
            // The caller's action runs first, so if onClick throws, the event is never sent.
            onClick() // вызываем основное действие
            MisanoSDK.trackEvent(buttonId) // отправляем событие в SDK
        }
    )
}

/**
 * Расширение для View
 */
fun View.trackClick(buttonId: String, onClick: () -> Unit) {
    setOnClickListener {
        // Same order as the Compose version: action first, then tracking.
        onClick() // основной обработчик
        MisanoSDK.trackEvent(buttonId) // отправка данных в SDK
    }
}
