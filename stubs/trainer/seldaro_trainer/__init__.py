# Stand-in for the maker's Python trainer package `seldaro_trainer`, which can't be had. It speaks
# the file protocol the training controller reads; see __main__.py.
