package com.welvinix.app
