package com.skt.tid.core

/**
 * Custom Tab 워밍업이 끝났음을 알린다. launchCustomTab 은 이것을 기다린 뒤 Custom Tab 을 연다.
 */
class WarmupResult
