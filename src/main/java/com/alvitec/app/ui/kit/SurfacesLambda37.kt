package com.alvitec.app.ui.kit
