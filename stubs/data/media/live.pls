[playlist]
NumberOfEntries=1
File1=http://{server}/media/live.mp3
Title1=KSTN Radio HD
Length1=-1
Version=2
