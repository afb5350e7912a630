package com.raltato.models
