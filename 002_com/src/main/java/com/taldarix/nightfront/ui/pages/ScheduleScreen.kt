package com.taldarix.nightfront.ui.pages

import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.screens.SchedulePage

/** The Schedule section: the tab's [SchedulePage]. */
@Composable
fun ScheduleScreen(tab: ScreenState) = SchedulePage(tab)
