package com.ixtalio.koda.jetbrains.open
