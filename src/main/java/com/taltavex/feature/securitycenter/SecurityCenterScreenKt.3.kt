package com.taltavex.feature.securitycenter
