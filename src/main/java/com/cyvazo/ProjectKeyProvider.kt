/*
 * Supplies the project key string to implementers' callers.
 */
package com.cyvazo

interface ProjectKeyProvider {

    fun getProjectKey(): String

}
