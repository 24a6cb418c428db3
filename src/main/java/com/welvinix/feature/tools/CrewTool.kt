/*
 * Names the four crew tools as enum constants: HOME, TIME, REST and FTL.
 */
package com.welvinix.feature.tools

enum class CrewTool { HOME, TIME, REST, FTL }
