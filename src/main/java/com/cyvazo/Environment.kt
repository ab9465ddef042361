package com.cyvazo

/**
 * The server environment that a project key names by its prefix (SessionSettings.SdkSettingKey).
 */
enum class Environment {
    Production,
    Alfa,
    Beta
}
