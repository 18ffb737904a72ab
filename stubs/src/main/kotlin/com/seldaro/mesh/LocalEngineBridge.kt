// Stand-in for the maker's mesh library engine bridge type (com.seldaro:mesh). The program binds its
// own implementation and calls no member through this type.
package com.seldaro.mesh

interface LocalEngineBridge
