package com.elrinia.trombone
