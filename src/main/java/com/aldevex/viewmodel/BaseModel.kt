/*
 * Common base for the app's view models, giving each the Application.
 */
package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class BaseModel(application: Application) : AndroidViewModel(application)
